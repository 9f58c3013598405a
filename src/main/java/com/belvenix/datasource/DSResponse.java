package com.belvenix.datasource;

import java.util.List;
import java.util.Map;

public class DSResponse {
  protected List records;

  public DSResponse(List records) {
    this.records = records;
  }

  // The first record, null when there is none.
  public Map getDataMap() {
    return records.isEmpty() ? null : (Map) records.get(0);
  }
}
