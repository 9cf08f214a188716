package app.upload2;

/**
 * Checks a request's phase timings: each phase that is negative or longer than the total sets
 * its bit in the code (1 wait, 2 connect, 4 response, 8 parse, 16 assemble, 32 a negative total)
 * and adds its name to the message.
 */
public class ErrorInfoFactory {
    private static final String[] PHASES = {"wait", "connect", "response", "parse", "assemble"};

    public static ErrorInfo buildInfo(long requestWaitTime, long connectTime, long responseTime, long parseTime, long assembleTime, long totalTime) {
        long[] times = {requestWaitTime, connectTime, responseTime, parseTime, assembleTime};
        int code = 0;
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < times.length; i++) {
            if (times[i] < 0 || times[i] > totalTime) {
                code |= 1 << i;
                message.append(message.length() > 0 ? "," : "").append(PHASES[i]);
            }
        }
        if (totalTime < 0) {
            code |= 32;
            message.append(message.length() > 0 ? "," : "").append("total");
        }
        return new ErrorInfo(code, message.toString());
    }
}
