/*
 * Runs a line-oriented command loop over JSON input lines of the form {"command": ..., "params":
 * ...}. Commands come from every CliCommands bean at init or from direct command calls, and each
 * one's params are converted to its declared type before its handler runs. Every reply is a status
 * and result serialized as JSON and framed by OUTPUT_PREFIX and OUTPUT_SUFFIX. Input and output go
 * through LineReader and LineWriter, which init binds to standard input and output.
 */
package jmms.devtools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import leap.core.AppContext;
import leap.lang.Exceptions;
import leap.lang.Objects2;
import leap.lang.Strings;
import leap.lang.annotation.Init;
import leap.lang.convert.Converts;
import leap.lang.exception.ObjectExistsException;
import leap.lang.json.JSON;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;

@SuppressWarnings("unused")
public class CliCommander implements Runnable {

    private static final Log         log = LogFactory.get(CliCommander.class);

    /**
     * These markers frame each JSON reply so a consumer can pick it out of the prompt and log text
     * on the same stream.
     */
    public static final String OUTPUT_PREFIX = "**start**";
    public static final String OUTPUT_SUFFIX = "**end**";

    private final Map<String, CliCommand> commands = new HashMap<>();

    private LineReader   reader;
    private LineWriter   writer;

    @Init
    private void init() {

        // Registration happens before the reader and writer are bound; a name registered by two
        // beans throws ObjectExistsException out of init.
        for (CliCommands commands : AppContext.factory().getBeans(CliCommands.class)) {
            commands.register(this);
        }

        BufferedReader buffer = new BufferedReader(new InputStreamReader(System.in));
        reader = () -> buffer.readLine();
        writer = line -> System.out.println(line);
    }

    public LineReader getReader() {
        return reader;
    }

    public LineWriter getWriter() {
        return writer;
    }

    public void setReader(LineReader reader) {
        this.reader = reader;
    }

    public void setWriter(LineWriter writer) {
        this.writer = writer;
    }

    public <T> void command(String name, Class<T> type, boolean required, Function<T, Object> handler) {
        if(commands.containsKey(name)) {
            throw new ObjectExistsException("Command '" + name + "' already exists!");
        }
        commands.put(name, new CliCommand(type, required, handler));
    }

    /**
     * Adapts a handler with no result to a Function that returns null, so a successful call
     * replies with status 200 and a null result.
     */
    public <T> void command(String name, Class<T> type, boolean required, Consumer<T> handler) {
        if(commands.containsKey(name)) {
            throw new ObjectExistsException("Command '" + name + "' already exists!");
        }
        commands.put(name, new CliCommand(type, required, (T params) -> {
            handler.accept(params);
            return null;
        }));
    }

    @Override
    public void run() {
        try {
            // Loops until end of input, a blank line or the exact line exit; the blank case first
            // writes a 400 reply and then also ends the loop.
            while (true) {
                writer.println("Waiting command...");

                String line = reader.readLine();
                if(null == line) {
                    return;
                }

                if(Strings.isBlank(line)) {
                    output(400, "The input data can't be empty!");
                    return;
                }

                if("exit".equals(line)) {
                    log.info("Received exit request, exit now");
                    return;
                } else {
                    log.info("Received : " + line);
                    execute(line);
                }
            }
        } catch (Exception e) {
            // Only failures outside execute's own handling reach here, such as an IOException from
            // the reader; they are logged and rethrown unchecked, which ends the loop.
            log.error(e);
            throw Exceptions.uncheck(e);
        }
    }

    /**
     * Each check replies and returns, so exactly one reply is written per line, in this order:
     * JSON parse, non-empty command name, known command, required params, conversion to the params
     * type, handler call.
     */
    protected void execute(String line) throws Exception {

        Input input;
        try {
            input = parse(line.trim());
        } catch (Exception e) {
            output(400, "Invalid input format : " + e.getMessage());
            return;
        }

        if(Strings.isEmpty(input.command)) {
            output(400, "The command name can't be empty!");
            return;
        }

        CliCommand command = commands.get(input.command);
        if(null == command) {
            output(400, "The command '" + input.command + "' not found!");
            return;
        }

        if(command.isParamsRequired() && Objects2.isEmpty(input.params)) {
            output(400, "The params is required!");
            return;
        }

        Object params;

        try{
            params = Converts.convert(input.params, command.getParamsType());
        }catch (Exception e) {
            // A conversion failure is reported as 400 rather than 500, since it comes from the
            // caller's params.
            output(400, "Invalid command params : " + e.getMessage());
            return;
        }

        try {
            Object data = command.getHandler().apply(params);
            output(200, data);
        } catch (IllegalStateException | IllegalArgumentException e) {
            output(400, "Invalid command params : " + e.getMessage());
        } catch (Exception e) {
            log.error("Error execute command '" + input.command + "'", e);
            output(500, e.getClass().getSimpleName() + " : " + e.getMessage());
        }
    }

    protected Input parse(String line) {
        return JSON.decode(line, Input.class);
    }

    protected void output(int status, Object result) {
        Output out = new Output();
        out.status = status;
        out.result = result;

        // For example output(200, "Echo:hi") writes one line like
        // **start**{"status":200,"result":"Echo:hi"}**end**.
        writer.println(OUTPUT_PREFIX + JSON.stringify(out) + OUTPUT_SUFFIX);
    }

    @FunctionalInterface
    public interface Consumer<T> {
        void accept(T params) throws Exception;
    }

    @FunctionalInterface
    public interface Function<T, R> {
        R apply(T params) throws Exception;
    }

    public static final class Input {
        public String command;
        public Object params;
    }

    public static final class Output {
        public int    status = 200;
        public Object result;
    }

    public interface LineWriter {
        void println(String line);
    }

    public interface LineReader {
        String readLine() throws IOException;
    }
}
