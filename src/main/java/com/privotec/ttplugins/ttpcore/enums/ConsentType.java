package com.privotec.ttplugins.ttpcore.enums;

public enum ConsentType {
  UNKNOWN, NE, PA, NPA, UA;

  /** The constant of that name; UNKNOWN for null or any other text. */
  public static ConsentType fromString(String value) {
    for (ConsentType type : values()) {
      if (type.name().equals(value)) {
        return type;
      }
    }
    return UNKNOWN;
  }
}
