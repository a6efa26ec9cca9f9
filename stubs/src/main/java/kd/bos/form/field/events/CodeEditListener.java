// Stand-in for the host platform: answers a code editor's requests for hints as the user types.
package kd.bos.form.field.events;

import java.util.Map;

public interface CodeEditListener {

    /** The editor asks for the hints of the words typed ("word": the table names, a list of lists). */
    void customHints(Map<String, Object> word);

    /** The editor asks for hints of the user's input ("userInput"). */
    void getHints(Map<String, Object> word);
}
