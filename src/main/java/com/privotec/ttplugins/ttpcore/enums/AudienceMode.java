/*
 * The audience mode a game reports through its privacy settings.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum AudienceMode {
  NON_CHILDREN, CHILDREN, MIXED_CHILDREN
}
