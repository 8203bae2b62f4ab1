/*
 * Defines the token vocabulary of the datalog parser: fixed punctuation strings and a Token enum
 * whose constants match text either exactly or by a regular expression compiled once, when the
 * enum is initialised. Simple tokens compare with equals, and non-simple ones need a full-string
 * match against their Pattern. Tokens built with matchable false never match anything and serve
 * only as category markers. A static helper tells whether a name is quote-delimited.
 */
package edu.stanford.prpl.impl.datalog.parser;

import java.util.regex.Pattern;

/**
 * Definitions for datalog tokens.
 */
public class Tokens {
  // One-character tokens
  public final static char Comment = '#';

  public static final String IMPL = ":-";
  public static final String NC = "_";
  public static final String CDELIM = "'";
  public static final String SEP = ",";
  public static final String LP = "(";
  public static final String RP = ")";
  public static final String ENDS = ".";
  public static final String NEG = "!";

  public enum Token {
    COMMENT ("#"),
    THIS ("owner"),
    IMPLICATION(IMPL),
    NC (Tokens.NC),
    CONSTANT_DELIM (Tokens.CDELIM),
    SEPARATOR (Tokens.SEP),
    LEFT_PAREN (Tokens.LP),
    RIGHT_PAREN (Tokens.RP),
    END_STMT (Tokens.ENDS),
    NEGATE (Tokens.NEG),
    QUESTION ("?"),
    TYPEOP ("a"),
    LEFTREM ("["),
    RIGHTREM ("]"),
    LEFTCURL ("{"),
    RIGHTCURL ("}"),
    /**
     * These regexes require a leading sigil, so "$sum" matches FUNCTION but "sum" matches NAME; a
     * candidate such as "a" matches both TYPEOP and NAME, and matches() alone does not choose
     * between them.
     */
    FUNCTION ("\\$[a-zA-Z][a-zA-Z0-9_-]*", false),
    REDUCTION_FUNCTION ("\\@[a-zA-Z][a-zA-Z0-9_-]*", false),
    VARIABLE ("\\?[a-zA-Z][a-zA-Z0-9_-]*", false),
    NAME ("[a-zA-Z][a-zA-Z0-9_-]*", false),
    /**
     * The greedy ".*" between quotes accepts any candidate that starts and ends with a double
     * quote, so "\"x\" \"y\"" matches as a single token.
     */
    STRING_CONSTANT ("\".*\"", false),
    /**
     * An empty pattern with matchable false compiles no Pattern, so matches() returns false for
     * any input.
     */
    NUMBER_CONSTANT ("", false, false),

    CONSTANT("", false, false),
    INVALID("", false, false),
    EOF("", false, false);

    private final String pattern_;

    private final boolean isSimple_;

    private final boolean isMatchable_;

    /**
     * This stays null for simple or unmatchable tokens, which is why matches() checks it before
     * use.
     */
    private final Pattern compiledPattern_;

    Token(String pattern) {
      this.pattern_ = pattern;
      this.isSimple_ = true;
      this.isMatchable_ = true;
      this.compiledPattern_ = null;
    }

    Token(String pattern, boolean simple) {
      this.pattern_ = pattern;
      this.isSimple_ = simple;
      this.isMatchable_ = true;

      if (!this.isSimple_) {
        this.compiledPattern_ = Pattern.compile(pattern);
      } else {
        this.compiledPattern_ = null;
      }
    }

    Token(String pattern, boolean simple, boolean matchable) {
      this.pattern_ = pattern;
      this.isSimple_ = simple;
      this.isMatchable_ = matchable;

      if (!this.isSimple_ && this.isMatchable_) {
        this.compiledPattern_ = Pattern.compile(pattern);
      } else {
        this.compiledPattern_ = null;
      }
    }

    public String pattern() {
      return pattern_;
    }

    /**
     * For example, VARIABLE.matches("?x1") is true, but "?1x" is false because the character after
     * '?' must be a letter; a null candidate gives false.
     */
    public boolean matches(String candidate) {
      if (!isMatchable() || candidate == null) {
        return false;
      }

      if (isSimple() && pattern_.equals(candidate)) {
        return true;
      } else if (compiledPattern_ != null &&
                 compiledPattern_.matcher(candidate).matches()) {
        return true;
      }

      return false;
    }

    public boolean isMatchable() {
      return isMatchable_;
    }

    public boolean isSimple() {
      return isSimple_;
    }
  }


  /**
   * This needs a single quote at both ends. A lone "'" also passes, because one character both
   * starts and ends the string, and a null name throws NullPointerException.
   */
  static boolean isConstant(String varName) {
    if (varName.startsWith(CDELIM) &&
        varName.endsWith(CDELIM))
      return true;
    return false;
  }

}
