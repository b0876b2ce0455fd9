/*
 * Keeps a user's answers to a form as a map from question id to answer. The map can be turned into
 * JSON with stringify and rebuilt with restore, and the parcel code uses that same JSON text, so a
 * parcel round trip is also a JSON round trip.
 */
package com.telbelio.corq.dao.model.rsvp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FormResponses implements Parcelable {
    /**
     * The TypeToken keeps the generic Map<String, Object> type so Gson can decode into it. Under
     * that type Gson turns JSON numbers into Double values.
     */
    Type responseType = new TypeToken<Map<String, Object>>(){}.getType();
    private Map<String, Object> responses;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;
        FormResponses responses = (FormResponses) object;
        return Objects.equals(this.responses, responses.responses);
    }

    /**
     * Returns null both when the id is absent and when the stored answer is null.
     */
    public Object getResponseForQuestion(String questionId) {
        if (this.responses.containsKey(questionId)) {
            return this.responses.get(questionId);
        }
        return null;
    }

    public Set<String> getResponseKeys() {
        return this.responses.keySet();
    }

    @Override
    public int hashCode() {
        return Objects.hash(responses);
    }

    public boolean isEmpty() {
        return responses.isEmpty();
    }

    public void removeResponseForQuestion(String questionId) {
        if (this.responses.containsKey(questionId)) {
            this.responses.remove(questionId);
        }
    }

    /**
     * Replaces the whole map, dropping any answers set before the call.
     */
    public void restore(String storedResponses) {
        Gson gson = new Gson();
        this.responses = gson.fromJson(storedResponses, responseType);
    }

    public String stringify() {
        Gson gson = new Gson();
        return gson.toJson(responses);
    }

    public void updateResponseForQuestion(String questionId, Object response) {
        // Overwrites any earlier answer for the same id.
        this.responses.put(questionId, response);
    }

    // Parcelable
    private FormResponses(Parcel in) {
        // Because the parcel holds JSON, answers come back as Gson's decoded types. For example,
        // an Integer 3 stored before parcelling returns as the Double 3.0.
        restore(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stringify());
    }

    public static final Creator<FormResponses> CREATOR = new Creator<FormResponses>() {
        @Override
        public FormResponses createFromParcel(Parcel in) {
            return new FormResponses(in);
        }

        @Override
        public FormResponses[] newArray(int size) {
            return new FormResponses[size];
        }
    };

    public FormResponses() {
        this.responses = new HashMap<>();
    }
}
