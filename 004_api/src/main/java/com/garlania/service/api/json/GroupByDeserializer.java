/*
 * Jackson deserializer that reads a JSON array into a list of ApiIdNameObject, where each element
 * is a bare id string or an object with id and name fields.
 */
package com.garlania.service.api.json;

import com.garlania.service.api.ApiIdNameObject;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupByDeserializer extends JsonDeserializer<List<ApiIdNameObject>> {
  @Override
  public List<ApiIdNameObject> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
    ObjectCodec oc = jsonParser.getCodec();
    JsonNode node = oc.readTree(jsonParser);
    List<ApiIdNameObject> groupingList = new ArrayList<>();
    // each element is either a String (id) or an object with id and name
    for (JsonNode el : node) {
      ApiIdNameObject apiIdNameObject = new ApiIdNameObject();
      // Elements that are neither text nor object, such as numbers, still add an ApiIdNameObject
      // with nothing set.
      if (el instanceof TextNode) {
        apiIdNameObject.setId(el.asText());
      }
      else if (el instanceof ObjectNode) {
        // Missing keys give null; present values pass through asText, so {"id":5} yields "5" and
        // an explicit JSON null yields the text "null".
        String id = el.get("id") != null ? el.get("id").asText() : null;
        String name = el.get("name") != null ? el.get("name").asText() : null;
        // An empty id is skipped, so {"id":"","name":"A"} keeps the default id with name "A".
        if (id != null && !id.isEmpty()) {
          apiIdNameObject.setId(id);
        }
        // Object elements always get a non-null name, a missing one becoming ""; text elements
        // leave name unset.
        apiIdNameObject.setName(name != null ? name : "");
      }
      groupingList.add(apiIdNameObject);
    }
    return groupingList;
  }

}
