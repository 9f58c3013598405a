package com.belvenix.js;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

// Reads JS object literals (unquoted or single-quoted keys, single-quoted strings, comments,
// trailing commas) into Map / List / String / Number / Boolean, and writes objects as JSON.
public class JSTranslater {
  protected static JSTranslater instance = new JSTranslater();
  protected JsonMapper mapper = JsonMapper.builder()
      .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES, JsonReadFeature.ALLOW_SINGLE_QUOTES,
              JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
      .build();

  public static JSTranslater instance() {
    return instance;
  }

  // Output is always strict JSON.
  public static JSTranslater strict() {
    return instance;
  }

  public Object fromJS(String js) throws Exception {
    return mapper.readValue(js, Object.class);
  }

  public String toJS(Object obj) throws Exception {
    return mapper.writeValueAsString(obj);
  }
}
