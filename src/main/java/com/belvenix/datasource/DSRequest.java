/*
 * Holds one DataSource call and, for a fetch, loads the whole records file, parses it with the
 * lenient JS reader, and keeps the records that match every criteria entry, handing them back in a
 * DSResponse. The name and operation come from the first constructor, the values and HTTP request
 * from the second, and the criteria from setCriteria, which returns this so it can be chained
 * before execute.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

// A request to a DataSource: its records are a JSON array in <dataSourcesDir>/<dataSourceName>.json.
public class DSRequest {
  protected String dataSourceName;
  protected String operationType;
  protected Map criteria;
  protected Map values;
  protected HttpServletRequest httpRequest;

  public DSRequest(String dataSourceName, String operationType) {
    this.dataSourceName = dataSourceName;
    this.operationType = operationType;
  }

  // A call's values, as the RPC dispatcher hands them on.
  public DSRequest(Map values, HttpServletRequest httpRequest) {
    this.values = values;
    this.httpRequest = httpRequest;
  }

  public DSRequest setCriteria(Map criteria) {
    this.criteria = criteria;
    return this;
  }

  public Map getValues() {
    return values;
  }

  public HttpServletRequest getHttpServletRequest() {
    return httpRequest;
  }

  // Fetches the records whose fields equal every criteria value.
  public DSResponse execute() throws Exception {
    if (!"fetch".equals(operationType)) {
      throw new Exception("Unsupported operation '" + operationType + "' on DataSource " + dataSourceName);
    }
    String file = Config.getGlobal().getPath("dataSourcesDir") + "/" + dataSourceName + ".json";
    List records = (List) JSTranslater.instance().fromJS(ISCFile.newInstance(file).getAsString());
    List result = new ArrayList();
    for (Object o : records) {
      Map record = (Map) o;
      boolean matches = true;
      if (criteria != null) {
        // Stops at the first criteria entry that differs, because matches is part of the loop
        // condition.
        for (Iterator i = criteria.entrySet().iterator(); matches && i.hasNext();) {
          Map.Entry e = (Map.Entry) i.next();
          // Objects.equals also compares types, so a Long 1 criterion doesn't match a record's
          // Integer 1. A null criterion matches a record that lacks that field.
          matches = Objects.equals(e.getValue(), record.get(e.getKey()));
        }
      }
      if (matches) result.add(record);
    }
    return new DSResponse(result);
  }
}
