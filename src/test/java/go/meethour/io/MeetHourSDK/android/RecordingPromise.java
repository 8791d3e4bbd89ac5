/*
 * Records how a promise handed to a native module settled: the resolved value, or the rejection
 * code and message. A one-shot latch tells whether and when that happened.
 */
package go.meethour.io.MeetHourSDK.android;

import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The JavaScript side's promise: keeps how it was settled. */
final class RecordingPromise implements Promise {
    /**
     * Counts down on the first settle; later settles still overwrite the fields but cannot take
     * the count below zero.
     */
    private final CountDownLatch settled = new CountDownLatch(1);
    /**
     * Volatile, so a value set on a module's worker thread is visible to the test thread after
     * await.
     */
    volatile Object value;
    volatile String code;
    volatile String message;

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled.countDown();
    }

    @Override
    public void reject(String code, String message) {
        this.code = code;
        this.message = message;
        settled.countDown();
    }

    @Override
    public void reject(String code, Throwable throwable) {
        // Keeps only the throwable's message, which may be null.
        reject(code, throwable.getMessage());
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        // The throwable is dropped; the tests check only the code and message.
        reject(code, message);
    }

    boolean isSettled() {
        return settled.getCount() == 0;
    }

    /** Waits for a promise that settles on another thread. */
    RecordingPromise await() throws InterruptedException {
        // Fails the test if nothing settles within ten seconds, instead of blocking it forever.
        assertTrue("promise not settled", settled.await(10, TimeUnit.SECONDS));
        return this;
    }
}
