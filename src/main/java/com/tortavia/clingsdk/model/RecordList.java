/*
 * Exposes a list of record maps; this class never assigns the list itself, and toString delegates
 * to it.
 */
package com.tortavia.clingsdk.model;

import java.util.List;
import java.util.Map;

public class RecordList {
   private List<Map<String, Object>> records;

   public List<Map<String, Object>> getRecords() {
      return this.records;
   }

   @Override
   public String toString() {
      return this.records.toString();
   }
}
