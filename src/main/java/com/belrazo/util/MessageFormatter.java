package com.belrazo.util;

/**
 * Fills {} placeholders of a message in order from the arguments. A Throwable left over after the
 * placeholders is kept apart, for logging with its stack trace.
 */
public final class MessageFormatter {

    /**
     * A formatted message and its leftover Throwable, if any.
     */
    public static final class FormattingTuple {
        private final String message;
        private final Throwable throwable;

        FormattingTuple(String message, Throwable throwable) {
            this.message = message;
            this.throwable = throwable;
        }

        public String getMessage() {
            return message;
        }

        public Throwable getThrowable() {
            return throwable;
        }
    }

    private MessageFormatter() {
    }

    public static FormattingTuple arrayFormat(String pattern, Object[] args) {
        String text = String.valueOf(pattern);
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Throwable throwable = args != null && used < args.length && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        return new FormattingTuple(sb.toString(), throwable);
    }
}
