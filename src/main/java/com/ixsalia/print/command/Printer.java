/*
 * Abstract description of a printer: a name with an alias that defaults to it, a fixed type code,
 * paper width, margins, and an auto-wrap flag that encoders read. Equality and hashing use the
 * same set of fields and require the same concrete class, so subclass instances with identical
 * values are still unequal. The transient open flag is neither serialized nor compared.
 */
package com.ixsalia.print.command;

import java.io.Serializable;

/**
 * 描述一台打印机
 */
public abstract class Printer  implements Serializable, Cloneable {

  /**
   * Transient, so a deserialized printer always starts closed; it takes no part in equals or
   * hashCode.
   */
  private transient boolean open = false;

  private String name;
  private final int type;

  private String alias;
  /**
   * Zero means unset: EscPosEncoder then uses 58 as its line height, and PrintJobCreator's default
   * factory treats it like any width other than 2.
   */
  private int paperWidth = 0;
  private int leftMargin = 0;
  private int topMargin = 0;
  private boolean autoWrap = true;

  public Printer(String name, int type) {
    this.name = name;
    this.alias = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public int getType() {
    return type;
  }

  public void setOpen(boolean open) {
    this.open = open;
  }

  public int getPaperWidth () { return this.paperWidth; }

  public void setPaperWidth(int width) {
    this.paperWidth = width;
  }

  public int getLeftMargin() {
    return this.leftMargin;
  }

  public int getTopMargin() {
    return this.topMargin;
  }

  public boolean isAutoWrap () { return autoWrap; }

  @Override
  public boolean equals(Object obj) {

    if(obj == this) {
      return true;
    }

    if(obj==null    ||
       getClass()!=obj.getClass()) {
      return false;
    }

    Printer printer = (Printer)obj;

    if(this.type != printer.type) {
      return false;
    }
    if (this.paperWidth != printer.paperWidth) {
      return false;
    }

    if (this.leftMargin != printer.leftMargin) {
      return false;
    }

    if (this.topMargin != printer.topMargin) {
      return false;
    }

    if (this.autoWrap != printer.autoWrap) {
      return false;
    }
    // name is dereferenced without a null check, so equals and hashCode require a non-null name.
    if(!this.name.equals(printer.name)) {
      return false;
    }


    // Two null aliases are equal; a null alias never equals a non-null one.
    if(this.alias != null) {
      if (!this.alias.equals(printer.alias)) {
        return false;
      }
    }
    else if(printer.alias != null) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same fields as equals in the usual 31-multiplier pattern, so equal printers
    // always hash alike.
    int result = this.type;
    result = 31 * result + this.name.hashCode();
    result = 31 * result + (this.alias != null ? this.alias.hashCode() : 0);
    result = 31 * result + this.paperWidth;
    result = 31 * result + this.leftMargin;
    result = 31 * result + this.topMargin;
    result = 31 * result + (this.autoWrap ? 1 : 0);
    return result;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Object.clone makes a field-by-field copy; all fields are primitives or strings, so the copy
    // shares nothing mutable.
    return super.clone();
  }
}
