// Stand-in for the container's cloud gateway (ICloudGateway): instead of sending each command status
// to the cloud, it prints it as one JSON line on standard output.
package container;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

public class Gateway implements ICloudGateway {
    private static final JsonFormat.Printer PRINTER =
            JsonFormat.printer().includingDefaultValueFields().omittingInsignificantWhitespace();
    private final PrintStream out;
    private final Set<String> answered = new HashSet<>();

    public Gateway(PrintStream out) {
        this.out = out;
    }

    @Override
    public synchronized void submitStatus(CommandStatus status) {
        try {
            out.println(PRINTER.print(status));
            out.flush();
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
        answered.add(status.getTaskId());
        notifyAll();
    }

    /** Waits until a status of the command has been submitted, or the time is up; takes it off the list. */
    public synchronized boolean awaitStatus(String commandId, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!answered.contains(commandId) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return answered.remove(commandId);
    }
}
