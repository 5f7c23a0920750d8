package unnamed;

import java.util.Vector;

/**
 * Receiver of the events queued on a UiView event queue. UiView.dispatchEvents calls the method
 * named like the queue call that posted each event.
 */
public interface CommandListener {
	void queueCodeText(int status, int code, String text);

	void queueIdText(int status, int code, String text);

	void queueToggle(int id);

	void queueChild(int status, UiView table, String text, int code);

	void queueFlush(int status);

	void queueString(int status, String text);

	void queueDimensions(int a, int b);

	void queuePosition(int a, int b);

	void queueDelete(int status);

	void queueList(int status, Vector list);

	void queueClear(int status);

	void queueLabeledText(int status, String label, String text);

	void queueLabeledValue(int status, String label, int value);

	void setDefault(Object value);
}
