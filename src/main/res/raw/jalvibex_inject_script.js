// Injected by JalvibexWebViewClient after window.__jalvibex_options has been set. It reports the
// rects of sensitive fields, whether one of them has focus and, when captureNetwork is set, the
// page's XHR, fetch and WebSocket traffic. Messages go through the message port the app posts
// with "@@BGSMSG@@-COMMINIT", or else through the JalvibexJsListener interface.
(function () {
    if ('__jalvibex_instance' in window) {
        return;
    }

    var PREFIX = '@@BGSMSG@@';
    var SENSITIVE = 'input[type="password"], input[autocomplete^="cc-"]';
    var options = window.__jalvibex_options || {};
    var maxBodySize = typeof options.maxNetworkBodySize === 'number' ? options.maxNetworkBodySize : -1;
    var port = null;
    var pending = [];
    var sequence = 0;
    var lastElements = null;
    var updateTimer = null;

    function newId() {
        return 'js-' + Date.now().toString(36) + '-' + Math.random().toString(36).slice(2);
    }

    // Messages written before any channel exists wait for the port, up to 100 of them.
    function post(entry) {
        entry.timestamp = Date.now();
        var json = JSON.stringify(entry);
        if (port) {
            port.postMessage(PREFIX + json);
        } else if (window.JalvibexJsListener) {
            window.JalvibexJsListener.onDataEntry(json);
        } else {
            pending.push(json);
            if (pending.length > 100) {
                pending.shift();
            }
        }
    }

    window.addEventListener('message', function (event) {
        if (event.data === PREFIX + '-COMMINIT' && event.ports && event.ports[0]) {
            port = event.ports[0];
            while (pending.length > 0) {
                port.postMessage(PREFIX + pending.shift());
            }
        }
    });

    // ---- sensitive elements and focus ----

    function isSensitive(element) {
        var matches = element && (element.matches || element.webkitMatchesSelector);
        return !!matches && matches.call(element, SENSITIVE);
    }

    // Rects are in document CSS pixels; the app scales them and subtracts the view's scroll.
    function collectElements() {
        var result = [];
        var nodes = document.querySelectorAll(SENSITIVE);
        var scrollX = window.pageXOffset;
        var scrollY = window.pageYOffset;
        for (var i = 0; i < nodes.length; i++) {
            var r = nodes[i].getBoundingClientRect();
            if (r.width > 0 && r.height > 0) {
                result.push({
                    type: nodes[i].type,
                    rect: {
                        left: Math.floor(r.left + scrollX),
                        top: Math.floor(r.top + scrollY),
                        right: Math.ceil(r.right + scrollX),
                        bottom: Math.ceil(r.bottom + scrollY)
                    }
                });
            }
        }
        return result;
    }

    function sendElements(force) {
        var elements = collectElements();
        var json = JSON.stringify(elements);
        if (force || json !== lastElements) {
            lastElements = json;
            post({sequence: String(++sequence), source: 'page', action: 'onViewsUpdated', data: elements});
        }
    }

    function sendFocus(element) {
        post({sequence: String(++sequence), source: 'page', action: 'onFocusChanged',
            data: isSensitive(element) ? 'focus' : 'blur'});
    }

    function scheduleElements() {
        if (updateTimer === null) {
            updateTimer = setTimeout(function () {
                updateTimer = null;
                sendElements(false);
            }, 100);
        }
    }

    document.addEventListener('focusin', function (event) {
        sendFocus(event.target);
    }, true);
    document.addEventListener('focusout', function () {
        sendFocus(null);
    }, true);
    // Scrolling inside an element moves fields without scrolling the view.
    document.addEventListener('scroll', scheduleElements, true);
    window.addEventListener('resize', scheduleElements);
    if (window.MutationObserver) {
        new MutationObserver(scheduleElements).observe(document.documentElement,
            {childList: true, subtree: true, attributes: true});
    }

    window.__jalvibex_instance = {
        // Called by the app when it finds the script already present and when the view resizes.
        sync: function () {
            sendElements(true);
            sendFocus(document.activeElement);
        }
    };
    window.__jalvibex_instance.sync();

    if (!options.captureNetwork) {
        return;
    }

    // ---- network ----

    function absoluteUrl(url) {
        try {
            return new URL(String(url), location.href).href;
        } catch (e) {
            return String(url);
        }
    }

    function isTextual(contentType) {
        var type = String(contentType).toLowerCase();
        return type.indexOf('text/') === 0 || type.indexOf('json') >= 0 || type.indexOf('xml') >= 0 ||
            type.indexOf('x-www-form-urlencoded') >= 0;
    }

    // Text longer than maxNetworkBodySize is cut; size keeps the full length.
    function textBody(text) {
        return {size: text.length, body: maxBodySize >= 0 && text.length > maxBodySize ? text.substring(0, maxBodySize) : text};
    }

    function bodyOf(value) {
        if (value === undefined || value === null || value === '') {
            return {size: 0, noBodyReason: 'NoData'};
        }
        if (typeof value === 'string') {
            return textBody(value);
        }
        if (typeof URLSearchParams !== 'undefined' && value instanceof URLSearchParams) {
            return textBody(value.toString());
        }
        return {size: value.size || value.byteLength || 0, noBodyReason: 'UnsupportedContentType'};
    }

    function headersOf(headers) {
        var result = {};
        if (!headers) {
            return result;
        }
        if (Array.isArray(headers)) {
            headers.forEach(function (pair) {
                result[pair[0]] = String(pair[1]);
            });
        } else if (typeof headers.forEach === 'function') {
            headers.forEach(function (value, name) {
                result[name] = String(value);
            });
        } else {
            for (var name in headers) {
                if (Object.prototype.hasOwnProperty.call(headers, name)) {
                    result[name] = String(headers[name]);
                }
            }
        }
        return result;
    }

    // The id is the message sequence, so every stage of one request or socket shares it.
    function report(id, stage, kind, url, fields) {
        var data = {stage: stage, requestType: kind, initiator: kind === 'websocket' ? 'ws' : kind, url: url};
        for (var key in fields) {
            if (fields[key] !== undefined) {
                data[key] = fields[key];
            }
        }
        post({sequence: id, source: 'network', action: stage, data: data});
    }

    var XHR = window.XMLHttpRequest;
    if (XHR) {
        var xhrOpen = XHR.prototype.open;
        var xhrSend = XHR.prototype.send;
        var xhrSetRequestHeader = XHR.prototype.setRequestHeader;

        XHR.prototype.open = function (method, url) {
            this.__jalvibex = {id: newId(), method: String(method).toUpperCase(), url: absoluteUrl(url), headers: {}};
            return xhrOpen.apply(this, arguments);
        };

        XHR.prototype.setRequestHeader = function (name, value) {
            if (this.__jalvibex) {
                this.__jalvibex.headers[name] = String(value);
            }
            return xhrSetRequestHeader.apply(this, arguments);
        };

        XHR.prototype.send = function (body) {
            var xhr = this;
            var info = xhr.__jalvibex;
            if (info && !info.sent) {
                info.sent = true;
                report(info.id, 'start', 'xhr', info.url, {method: info.method, headers: info.headers, body: bodyOf(body)});

                xhr.addEventListener('load', function () {
                    var headers = {};
                    xhr.getAllResponseHeaders().split(/\r?\n/).forEach(function (line) {
                        var colon = line.indexOf(':');
                        if (colon > 0) {
                            headers[line.substring(0, colon).trim()] = line.substring(colon + 1).trim();
                        }
                    });
                    var responseBody;
                    if (xhr.responseType === '' || xhr.responseType === 'text') {
                        responseBody = textBody(xhr.responseText);
                    } else if (xhr.responseType === 'json') {
                        responseBody = textBody(JSON.stringify(xhr.response));
                    } else {
                        responseBody = bodyOf(xhr.response);
                    }
                    report(info.id, 'complete', 'xhr', info.url, {method: info.method, headers: headers,
                        attributes: {status: xhr.status, statusText: xhr.statusText}, body: responseBody});
                });
                ['error', 'abort', 'timeout'].forEach(function (stage) {
                    xhr.addEventListener(stage, function () {
                        report(info.id, stage, 'xhr', info.url, {method: info.method,
                            attributes: {status: xhr.status, statusText: stage}});
                    });
                });
            }
            return xhrSend.apply(this, arguments);
        };
    }

    if (window.fetch) {
        var nativeFetch = window.fetch;
        window.fetch = function (input, init) {
            var id = newId();
            var request = typeof Request !== 'undefined' && input instanceof Request ? input : null;
            var url = absoluteUrl(request ? request.url : input);
            var method = String((init && init.method) || (request && request.method) || 'GET').toUpperCase();
            var body;
            if (init && init.body !== undefined) {
                body = bodyOf(init.body);
            } else if (request && method !== 'GET' && method !== 'HEAD') {
                // A Request's body is a stream that is not read here.
                body = {size: 0, noBodyReason: 'CantReadData'};
            } else {
                body = bodyOf(null);
            }
            report(id, 'start', 'fetch', url, {method: method,
                headers: headersOf((init && init.headers) || (request && request.headers)), body: body});

            return nativeFetch.apply(this, arguments).then(function (response) {
                var fields = {method: method, headers: headersOf(response.headers),
                    attributes: {status: response.status, statusText: response.statusText}};
                var contentType = response.headers.get('content-type');
                if (contentType && isTextual(contentType)) {
                    // The response is reported at once; its text follows as a second complete,
                    // which the app stores as a supplement.
                    report(id, 'complete', 'fetch', url, fields);
                    response.clone().text().then(function (text) {
                        fields.body = textBody(text);
                        report(id, 'complete', 'fetch', url, fields);
                    }, function () {
                    });
                } else {
                    fields.body = {size: Number(response.headers.get('content-length')) || 0,
                        noBodyReason: contentType ? 'UnsupportedContentType' : 'NoContentType'};
                    report(id, 'complete', 'fetch', url, fields);
                }
                return response;
            }, function (error) {
                var stage = error && error.name === 'AbortError' ? 'abort' : 'error';
                report(id, stage, 'fetch', url, {method: method,
                    attributes: {status: 0, statusText: String(error && error.message || error)}});
                throw error;
            });
        };
    }

    var NativeWebSocket = window.WebSocket;
    if (NativeWebSocket) {
        var wsText = function (data) {
            return typeof data === 'string' ? textBody(data) : bodyOf(data);
        };

        var JalvibexWebSocket = function (url, protocols) {
            var ws = protocols === undefined ? new NativeWebSocket(url) : new NativeWebSocket(url, protocols);
            var id = newId();
            var wsUrl = ws.url;
            var wsSend = ws.send;

            report(id, 'create', 'websocket', wsUrl, {});
            ws.addEventListener('open', function () {
                // A socket opens through a 101 Switching Protocols response.
                report(id, 'open', 'websocket', wsUrl, {attributes: {status: 101}});
            });
            ws.addEventListener('message', function (event) {
                report(id, 'message_in', 'websocket', wsUrl, {body: wsText(event.data)});
            });
            ws.addEventListener('error', function () {
                report(id, 'error', 'websocket', wsUrl, {});
            });
            ws.addEventListener('close', function (event) {
                report(id, 'close', 'websocket', wsUrl, {body: textBody(JSON.stringify({code: event.code, reason: event.reason}))});
            });
            ws.send = function (data) {
                report(id, 'message_out', 'websocket', wsUrl, {body: wsText(data)});
                return wsSend.apply(ws, arguments);
            };
            return ws;
        };
        JalvibexWebSocket.prototype = NativeWebSocket.prototype;
        ['CONNECTING', 'OPEN', 'CLOSING', 'CLOSED'].forEach(function (name) {
            JalvibexWebSocket[name] = NativeWebSocket[name];
        });
        window.WebSocket = JalvibexWebSocket;
    }
})();
