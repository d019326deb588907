/*
 * Declares how subsession lists are pulled from schedule text and how one subsession's data is
 * parsed.
 */
package sync.parser;

import entity.Subsession;

import java.io.IOException;
import java.util.List;

public interface Parser {
	public abstract List fetchSubSessions(String html);

	public abstract void parseSubsession(Subsession ss, String rawHtml, int mode) throws IOException;
}
