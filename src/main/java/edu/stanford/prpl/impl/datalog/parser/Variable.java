/*
 * Holds a datalog variable by its name string. Equality and hashing rest only on that name, so two
 * instances with the same name are interchangeable in sets and maps. Helpers test for the
 * don't-care name and strip a leading question mark.
 */
package edu.stanford.prpl.impl.datalog.parser;

public class Variable implements NamedEntity {

  private String name_;

  public Variable(String name) {
    this.name_ = name;
  }

  /**
   * Use the name method to satisfy NamedEntity
   */
  public String name() {
    return this.name_;
  }

  /**
   * Intersect two variables.
   */
  public Variable meet(Variable v) {
    if (v != null && v.equals(this))
      return new Variable(v.name());
    return null;
  }

  @Override
    public boolean equals(Object object) {
      if (object == null) {
        return false;
      }
      if (this.getClass() != object.getClass()) {
        return false;
      }

      try {
        final Variable v = (Variable) object;
        return v.name().equals(this.name());
      } catch (final Exception x) {
        return false;
      }
    }

  @Override
    public int hashCode() {
      return name_.hashCode();
    }

  public boolean isDontCare() {
    return this.name_.equals(Tokens.NC);
  }

  public String toString() {
    return this.name_;
  }

  public boolean isVar() {
    return true;
  }

  public String unadornedString() {
    if (this.name_.startsWith(Tokens.Token.QUESTION.pattern())) {
      return this.name_.substring(1);
    } else {
      return this.name_;
    }
  }
}
