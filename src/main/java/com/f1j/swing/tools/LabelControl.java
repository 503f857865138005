package com.f1j.swing.tools;

import com.calnodor.util.Group;

import javax.swing.JLabel;

/**
 * A label of a dialog description. Flag 1 keeps it on one line; without it the text wraps.
 */
public class LabelControl extends JLabel {

	public static final long serialVersionUID = 1L;

	private transient Group group;
	/**
	 * Starts at 1 (one line), so the constructor sets plain text.
	 */
	private int flags = 1;
	private String caption;

	/**
	 * @param alignment a JLabel horizontal alignment
	 */
	public LabelControl(Group group, String text, int alignment) {
		super((String) null, alignment);
		this.group = group;
		setCaption(text);
	}

	public Group getGroup() {
		return group;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
		// Rebuilds the text so that a change of flag 1 takes effect.
		setCaption(caption);
	}

	public String getCaption() {
		return caption;
	}

	/** Sets the label's text. */
	public void setCaption(String text) {
		caption = text;
		if (text != null && (flags & 1) == 0) {
			// & is escaped first so that the & of &lt; is not escaped again. Newlines become <br>
			// because HTML ignores them.
			text = "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>";
		}
		setText(text);
	}
}
