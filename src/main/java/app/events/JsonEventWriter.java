/*
 * Streams each event that passes the pipe to a Writer as compact JSON, separating entries with
 * commas but writing no enclosing brackets.
 */
package app.events;

import json.JsonSerializable;
import json.JsonUtils;

import java.io.IOException;
import java.io.Writer;

public class JsonEventWriter<T extends JsonSerializable> extends EventPipe<T> {
    private final Writer writer;
    private boolean needsComma;

    public JsonEventWriter(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void add(T event) throws IOException {
        event = process(event);
        if (event == null) {
            return;
        }
        // No comma goes before the first written event, and dropped events never set the flag, so
        // three kept events come out as a,b,c.
        if (needsComma) {
            writer.append(',');
        }
        String jsonEvent = JsonUtils.toJsonString(event.toJsonObject());
        writer.append(jsonEvent);
        needsComma = true;
    }
}
