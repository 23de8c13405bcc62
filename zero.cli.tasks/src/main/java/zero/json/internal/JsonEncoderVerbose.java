package zero.json.internal;

import java.io.IOException;
import java.io.Writer;

/**
 * Formatted JSON: a space after each ':', every member and element on its own line, indented by
 * two spaces per level.
 */
public class JsonEncoderVerbose extends JsonEncoder
{
	private static final String INDENT = "  ";

	private int indentLevel = 0;

	public JsonEncoderVerbose(Writer writer)
	{
		super(writer);
	}

	@Override
	public void space() throws IOException
	{
		writeRawString(" ");
	}

	@Override
	public void newLine() throws IOException
	{
		// Always "\n", never the platform line separator.
		writeRawString("\n");
	}

	@Override
	public void indent() throws IOException
	{
		// Writes INDENT once per level, so level 3 gives six spaces; a level of zero or below
		// writes nothing.
		for (int i = 0; i < indentLevel; i++)
		{
			writeRawString(INDENT);
		}
	}

	@Override
	public void indentPush()
	{
		indentLevel++;
	}

	@Override
	public void indentPop()
	{
		// Each indentPop must pair with an earlier indentPush, or later lines come out too
		// shallow.
		indentLevel--;
	}
}
