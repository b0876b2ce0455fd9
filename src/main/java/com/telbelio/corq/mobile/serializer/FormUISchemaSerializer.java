/*
 * Converts a FormUISchema to and from a Gson JSON object in which "ui:order" holds a list of
 * property names and each named property sits beside it as its own key. The order list drives both
 * directions. Deserialize reads the list first and then looks up one key per name. Serialize
 * writes the list and then one key per name, taking each item from the schema's map.
 */
package com.telbelio.corq.mobile.serializer;

import com.telbelio.corq.dao.model.rsvp.FormUISchema;
import com.telbelio.corq.dao.model.rsvp.UISchemaItem;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class FormUISchemaSerializer implements JsonSerializer<FormUISchema>, JsonDeserializer<FormUISchema>
{
  /**
   * The anonymous TypeToken subclass keeps the generic List<String> type at runtime, so Gson
   * builds a list of strings; a raw List.class would lose the element type.
   */
  private Type listType = new TypeToken<List<String>>() {}.getType();

  @Override
  public FormUISchema deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
  {
    JsonObject object = json.getAsJsonObject();

    List<String> order = context.deserialize(object.get("ui:order"), this.listType);

    FormUISchema formUISchema = new FormUISchema();
    formUISchema.setOrder(order);

    HashMap<String, UISchemaItem> items = new HashMap<String, UISchemaItem>();

    // Only keys named in "ui:order" are read; any other key in the object is dropped, and with no
    // "ui:order" no item is read.
    if (order != null)
    {
      for (String propertyName : order)
      {
        // A name in the order with no matching key yields a null item stored under that name, and
        // a name repeated in the order just overwrites the same map entry.
        UISchemaItem item = context.deserialize(object.get(propertyName), UISchemaItem.class);
        items.put(propertyName, item);
      }
    }

    formUISchema.setItems(items);

    return formUISchema;
  }

  @Override
  public JsonElement serialize(FormUISchema src, Type typeOfSrc, JsonSerializationContext context)
  {
    JsonObject object = new JsonObject();
    // The order goes in first, so it precedes the item keys in the output, because Gson's
    // JsonObject keeps insertion order.
    object.add("ui:order", context.serialize(src.getOrder()));


    // Only items named in the order are written. A name with no entry in the items map is written
    // as JSON null.
    for (String propertyName : src.getOrder())
    {
      object.add(propertyName, context.serialize(src.getItems().get(propertyName)));
    }

    return object;
  }
}
