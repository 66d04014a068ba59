// Stands in for mibble (net.percederberg.mibble, a MIB parser), which no registry serves: only the
// members this project calls. It really parses the SMIv2 (and plain SMIv1) MIB modules it is given:
// imports, type assignments and textual conventions, object types with their OIDs, syntax, access
// and table indexes.
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the text of a MIB file into ASN.1 tokens: words (names, keywords, numbers), quoted
 * strings (kept with their quotes), binary or hex strings, "::=", ".." and single characters.
 * Comments run from "--" to the end of the line or to the next "--".
 */
class MibTokenizer
{
	static class Token
	{
		final String text;
		final int line;

		Token(String text, int line)
		{
			this.text = text;
			this.line = line;
		}

		boolean isString()
		{
			return text.startsWith("\"");
		}

		/**
		 * The text of a quoted string without its quotes.
		 */
		String stringValue()
		{
			return text.substring(1, text.length() - 1).replace("\"\"", "\"");
		}

		@Override
		public String toString()
		{
			return text;
		}
	}

	static List<Token> tokenize(String text)
	{
		List<Token> tokens = new ArrayList<Token>();
		int line = 1;
		int i = 0;
		int n = text.length();
		while (i < n)
		{
			char c = text.charAt(i);
			if (c == '\n')
			{
				line++;
				i++;
			}
			else if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-')
			{
				i += 2;
				while (i < n && text.charAt(i) != '\n')
				{
					if (text.charAt(i) == '-' && i + 1 < n && text.charAt(i + 1) == '-')
					{
						i += 2;
						break;
					}
					i++;
				}
			}
			else if (c == '"')
			{
				int start = i;
				int startLine = line;
				i++;
				while (i < n)
				{
					char d = text.charAt(i);
					if (d == '\n')
					{
						line++;
					}
					if (d == '"')
					{
						if (i + 1 < n && text.charAt(i + 1) == '"')
						{
							i += 2;
							continue;
						}
						break;
					}
					i++;
				}
				i = Math.min(i + 1, n);
				tokens.add(new Token(text.substring(start, i), startLine));
			}
			else if (c == '\'')
			{
				int start = i;
				i++;
				while (i < n && text.charAt(i) != '\'')
				{
					i++;
				}
				i = Math.min(i + 1, n);
				if (i < n && Character.isLetter(text.charAt(i)))
				{
					i++;
				}
				tokens.add(new Token(text.substring(start, i), line));
			}
			else if (c == ':' && text.startsWith("::=", i))
			{
				tokens.add(new Token("::=", line));
				i += 3;
			}
			else if (c == '.' && text.startsWith("..", i))
			{
				tokens.add(new Token("..", line));
				i += 2;
			}
			else if (Character.isLetterOrDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(text.charAt(i + 1))))
			{
				int start = i;
				i++;
				while (i < n)
				{
					char d = text.charAt(i);
					if (Character.isLetterOrDigit(d) || d == '_')
					{
						i++;
					}
					else if (d == '-' && i + 1 < n && text.charAt(i + 1) != '-' && Character.isLetterOrDigit(text.charAt(i + 1)))
					{
						i++;
					}
					else
					{
						break;
					}
				}
				tokens.add(new Token(text.substring(start, i), line));
			}
			else
			{
				tokens.add(new Token(String.valueOf(c), line));
				i++;
			}
		}
		return tokens;
	}
}
