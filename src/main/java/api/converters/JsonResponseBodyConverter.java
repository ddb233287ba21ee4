/*
 * Decodes a Retrofit response body into one of five known response classes, chosen by comparing
 * the stored target type with each class by identity. Each branch reads the whole body as a string
 * and hands it to that class's JSON factory. Any other type, including a parameterized one,
 * returns null without reading the body.
 */
package api.converters;

import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import json.JsonUtils;

class JsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    /**
     * Fixed by the constructor; only the exact Class objects tested in convert produce a result.
     */
    private Type type;

    public JsonResponseBodyConverter(Type type) {
        this.type = type;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        T obj = null;

        if (type == CreateSessionResponse.class) {
            obj = (T) CreateSessionResponse.fromJsonString(value.string());
        } else if (type == CreateIssueResponse.class) {
            obj = (T) CreateIssueResponse.fromJsonString(value.string());
        } else if (type == EmptyResponse.class) {
            obj = (T) JsonUtils.fromJson(value.string(), EmptyResponse.FROM_JSON_CREATOR);
        } else if (type == AddMessageResponse.class) {
            obj = (T) JsonUtils.fromJson(value.string(), AddMessageResponse.FROM_JSON_CREATOR);
        } else if (type == GetMessagesResponse.class) {
            obj = (T) JsonUtils.fromJson(value.string(), GetMessagesResponse.FROM_JSON_CREATOR);
        }
        return obj;
    }

}
