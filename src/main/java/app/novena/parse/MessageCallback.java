package app.novena.parse;

import android.os.Message;

import shared.util.tasks.callbacks.ParseCallback1;
import com.parse.ParseException;

/**
 * Forwards the result of a Parse
 * request to a handler as a Message,
 * with the error (or null) as its obj.
 */
public class MessageCallback implements ParseCallback1 {

    /**
     * Holds the handler that receives the result.
     */
    public final EmailSubscriber parent;

    public MessageCallback(EmailSubscriber parent) {
        this.parent = parent;
    }

    @Override
    public void done(Throwable throwable) {
        final ParseException pEx = (ParseException) throwable;
        if (pEx != null) {
            parent.controller.errorLogger.trackException(pEx);
        }

        // The message's obj is null on success, so the receiver must treat null as success.
        Message msg = Message.obtain();
        msg.obj = pEx;
        // handleMessage is called directly, on this thread, rather than posting the message to the
        // handler's queue.
        parent.callback.handleMessage(msg);
    }
}
