/*
 * Turns a request object into a Retrofit JSON request body. A JsonSerializable object is rendered
 * to a JSON string, encoded as UTF-8 through an in-memory Okio buffer, and tagged as
 * application/json; any other input yields a null body.
 */
package api.converters;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

import json.JsonSerializable;
import json.JsonUtils;

class JsonRequestBodyConverter<T> implements Converter<T, RequestBody> {

    private static final MediaType mediaType = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset utf8Charset = Charset.forName("UTF-8");

    @Override
    public RequestBody convert(T o) throws IOException {
        RequestBody requestBody = null;

        if (o instanceof JsonSerializable) {
            String contentString = JsonUtils.toJsonString(((JsonSerializable) o).toJsonObject());

            Buffer requestBuffer = new Buffer();

            Writer writer = new OutputStreamWriter(requestBuffer.outputStream(), utf8Charset);
            writer.write(contentString);
            // Closing the writer flushes its encoded bytes into the buffer, so it must happen
            // before the buffer is read below.
            writer.close();

            requestBody = RequestBody.create(mediaType, requestBuffer.readByteString());
        }

        return requestBody;
    }

}
