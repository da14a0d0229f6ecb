package com.renletro.emv;

/**
 * Process-wide transaction state: whether EMV applications and CA public keys are loaded, the data
 * a print job is verified with, and the UI configuration.
 */
public class TransactionFlags {

    /**
     * One instance per process, created when the class loads.
     */
    private static final TransactionFlags instance = new TransactionFlags();

    private boolean aidLoaded = false;
    private boolean capkLoaded = false;

    /**
     * printData starts as "", so getVerifyData gives "" until a job sets it.
     */
    public final VerifyInfo verifyInfo = new VerifyInfo();

    /** Null until a configuration is set. */
    public Config config = null;

    public static TransactionFlags getInstance() {
        return instance;
    }

    public void setAidLoaded(boolean aidLoaded) {
        this.aidLoaded = aidLoaded;
    }

    public void setCapkLoaded(boolean capkLoaded) {
        this.capkLoaded = capkLoaded;
    }

    public static class VerifyInfo {
        /** What the current print job prints. */
        public String printData = "";

        public String getVerifyData() {
            return printData;
        }
    }

    public static class Config {
        private final String timeoutValue;

        /** @param timeoutValue idle timeout in seconds, as a decimal string */
        public Config(String timeoutValue) {
            // Kept as text; turning it into a number is left to the caller.
            this.timeoutValue = timeoutValue;
        }

        public String getTimeoutValue() {
            return timeoutValue;
        }
    }
}
