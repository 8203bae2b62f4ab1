/*
 * Splits datalog text into Token-typed values with one token of lookahead, on top of an
 * OwnStreamTokenizer set up in tInit. advance() moves the lookahead into the current slot and
 * reads a new lookahead. Words are classified by Token patterns, numbers become NUMBER_CONSTANT,
 * and punctuation becomes one- or two-character simple tokens. The constructor already reads the
 * first lookahead, so curToken() is null until the first advance(). advance() returns false once
 * the lookahead is EOF, leaving the last token current.
 */
package edu.stanford.prpl.impl.datalog.parser;

import edu.stanford.prpl.impl.datalog.parser.Tokens.Token;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.StreamTokenizer;

public class Tokenizer {
	private String source_;
	private String curVal_;
	private Token curValTT_;
	private String peek1_;
	private Token peek1TT_;
	
	private OwnStreamTokenizer stok_;
	private int lineOff_;
	
	public Tokenizer(String tokens) {
		source_ = tokens;
		stok_ = new OwnStreamTokenizer(new CharArrayReader(tokens.toCharArray()));
		
		curVal_ = null;
		peek1_ = null;
		curValTT_ = null;
		peek1TT_ = null;
		lineOff_ = 0;
		tInit();
	}
	
	/**
	 * lineOff is added to reported line numbers, for text that starts partway into a larger
	 * source.
	 */
	public Tokenizer(String tokens, int lineOff) {
		source_ = tokens;
		stok_ = new OwnStreamTokenizer(new CharArrayReader(tokens.toCharArray()));
		
		curVal_ = null;
		peek1_ = null;
		curValTT_ = null;
		peek1TT_ = null;
		lineOff_ = lineOff;
		tInit();
	}
	
	public String source() {
		return source_;
	}
	
	private void tInit() {
        // Configure the underlying tokenizer for the datalog syntax
        stok_.resetSyntax();
        stok_.slashSlashComments(false);
        stok_.slashStarComments(false);
        stok_.eolIsSignificant(false);
        stok_.quoteChar(Token.CONSTANT_DELIM.pattern().charAt(0));
        stok_.commentChar(Token.COMMENT.pattern().charAt(0));
        stok_.ordinaryChar('?');
        
        // Word characters: letters, digits and a few symbols
		stok_.wordChars( (int)'a', (int)'z' );
		stok_.wordChars( (int)'A', (int)'Z' );
		stok_.wordChars( (int)'0', (int)'9' );
	        // This overrides the ordinaryChar('?') above, so "?s" reads as one word and a lone '?'
	        // is a word too, which is why advance() tests words against QUESTION.
	        stok_.wordChars( (int) '?', (int) '?');	            	
		stok_.wordChars( (int)'$', (int)'$' );
		stok_.wordChars( (int)'@', (int)'@' );
		stok_.wordChars( (int)'"', (int)'"' );
		stok_.wordChars( (int)'+', (int)'+');
        // '.' is kept as a single character token
        stok_.parseNumbers();
        stok_.eolIsSignificant(false);
        stok_.ordinaryChar('.');
        stok_.whitespaceChars(0x09, 0x20);
		advance();
	}
	
	public String curVal() {
		return curVal_;
	}
	
	public Token curToken() {
		return curValTT_;
	}
	
	public String peekVal() {
		return peek1_;
	}
	
	public Token peekToken() {
		return peek1TT_;
	}
	
	public int lineNumber() { return stok_.lineno() + lineOff_; }
	
	public boolean advance() {
		int stokType;
		
		// Once the lookahead is EOF nothing moves, so repeated calls keep returning false with the
		// last token current.
		if (peek1TT_ == Token.EOF)
			return false;
		else { // do the advancement
			curVal_ = peek1_;
			curValTT_ = peek1TT_;
			
			try {
				// On a read error advance returns false, although the current token has already
				// taken the old lookahead.
				stokType = stok_.nextToken();
			} catch(IOException ex) {return false;}
		
			// Done?
			if (stokType == StreamTokenizer.TT_EOF) {
				peek1_ = null;
				peek1TT_ = Token.EOF;
			} else if (stokType == StreamTokenizer.TT_WORD) {
				// We got a word. Could be a variable, constant or operator written as word.
				peek1_ = stok_.sval;
				
				// The first matching pattern wins, so the test order decides between overlapping
				// patterns; a word matching none of them becomes a CONSTANT.
				if(Token.TYPEOP.matches(peek1_)) peek1TT_ = Token.TYPEOP;
				else if(Token.QUESTION.matches(peek1_)) peek1TT_ = Token.QUESTION;
				else if (Token.VARIABLE.matches(peek1_)) peek1TT_ = Token.VARIABLE;
                else if(Token.THIS.matches(peek1_)) peek1TT_ = Token.THIS;
				else if (Token.FUNCTION.matches(peek1_)) peek1TT_ = Token.FUNCTION;
				else if(Token.REDUCTION_FUNCTION.matches(peek1_)) peek1TT_ = Token.REDUCTION_FUNCTION;
				else if(Token.NAME.matches(peek1_)) peek1TT_ = Token.NAME;
				else if(Token.STRING_CONSTANT.matches(peek1_)) peek1TT_ = Token.STRING_CONSTANT;
                else peek1TT_ = Token.CONSTANT;
			} else if (stokType == OwnStreamTokenizer.TT_INTEGER && stok_.sval == null) {
				// integer number reported by OwnStreamTokenizer
				peek1_ = Integer.toString((int)stok_.ival);
				peek1TT_ = Token.NUMBER_CONSTANT;
			} else if (stokType == OwnStreamTokenizer.TT_DOUBLE && stok_.sval == null) {
				// floating point number reported by OwnStreamTokenizer
                peek1_ = Double.toString(stok_.dval);
				peek1TT_ = Token.NUMBER_CONSTANT;
			} else if (stokType == '\n') {
                peek1_ = "\n";
                peek1TT_ = Token.INVALID;
            } else {
				if (stok_.sval == null) {
					// A single ordinary character is first matched against the one-character
					// simple tokens, in enum order.
					String curT = ""+(char)stokType;
					
					for(Token t : Token.values())
					    if (t.isSimple() && t.isMatchable() && t.matches(curT)) {
							peek1_ = curT;
							peek1TT_ = t;
					        return true;
					    }
					
					// Ok, let's tack on an additional token and try again
                    try {
                        // Peeks at the following token and pushes it back. If it is end of input,
                        // a newline, a number or a word, no two-character token is possible and
                        // the character alone is INVALID.
                        int nextTi = stok_.nextToken();
                        stok_.pushBack();
                        
                        if(nextTi == StreamTokenizer.TT_EOF || nextTi == '\n' || nextTi == OwnStreamTokenizer.TT_INTEGER || nextTi == OwnStreamTokenizer.TT_DOUBLE || nextTi == StreamTokenizer.TT_WORD) {
                            peek1_ = curT;
                            peek1TT_ = Token.INVALID;
                            return true;
                        }
                            
                        // Otherwise the two characters are joined, for example ':' then '-' into
                        // ":-", and on a match the second one is consumed.
                        String nextT = ""+curT+(char)nextTi;
						for(Token t : Token.values())
						    if (t.isSimple() && t.isMatchable() && t.matches(nextT)) {
						    	peek1_ = nextT;
						    	peek1TT_ = t;

                                try {
                                    // consume next token				            		  
                                    stok_.nextToken();
                                } catch (Exception ex) {}
                                                    		
						        return true;
						    }
                        
						// If the joined pair matches nothing, the first character is INVALID and
						// the second stays pushed back for the next read.
						peek1_ = curT;
						peek1TT_ = Token.INVALID;
						return true;
                    } catch(Exception ex) {
					peek1_ = curT;
					peek1TT_ = Token.INVALID;
                    }
					return true;
				}

				// A non-word token that carries text, such as a quoted string, becomes a CONSTANT
				// with that text.
				peek1_ = stok_.sval;
				peek1TT_ = Token.CONSTANT;
			}				
		}				

		return true;
	}

	
	/**
	 * Demo that prints every token of a sample rule with its type.
	 */
	public static void main(String[] args) {
	        final String t= 
        		 "Name(?s):-(?s, '<http://prpl.example/#name>', 'Dana\'s')." ;

		Tokenizer tok = new Tokenizer(t);
		
		while(tok.advance()) 
	        {
			if(tok.curToken().toString().equals("IMPLICATION"))
			    System.out.println("this is it!");
			
				try {
					System.out.println("Token:\""+tok.curVal()+"\" Type="+tok.curToken().toString());
				} catch (Exception ex) {
					System.out.println("Exception");
				}
			}
	}
}
