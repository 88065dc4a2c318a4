/*
 * Runs external commands through ProcessBuilder with stderr merged into stdout, and either
 * discards, streams, buffers or decodes the combined output. Every variant leads to one of two
 * cores. invokeProcessAndReadOutputToStream handles commands without input.
 * invokeProcessPipeInputAndReadOutputToStream handles the rest, using invokeProcessPipeInput to
 * start the process and feed stdin from a background thread. Both cores drain the output on the
 * calling thread with readStreamIntoStream, then wait for the process and return its exit code;
 * the String variants decode the buffered bytes as UTF-8 through convertMemoryStreamToString.
 */
package dalveza.portfolio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class ProcessUtilities {
    
    /**
     * Convenience method to invoke a command and discard its output
     * @param command
     * @throws Exception
     */
    public static int invokeProcessAndDiscardOutput(List<String> command) throws Exception {
        // A null stream makes readStreamIntoStream read and drop every byte, so the child's output
        // pipe is still emptied and the child is not left blocked writing to it.
        return invokeProcessAndReadOutputToStream(command, null);
    }

    /**
     * Read all data from the given input stream over to the given output stream
     *
     * @param in Read from this
     * @param out Write to this
     * @throws IOException
     */
    private static void readStreamIntoStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks; the loop runs even when out is null, because draining the input
        // is needed whether or not the bytes are kept.
        byte[] buffer = new byte[16384];

        while (true) {
            int nBytes = in.read(buffer);
            // read returns -1 at end of stream, which ends the copy.
            if (nBytes <= 0) {
                break;
            }

            if (out != null) {
                out.write(buffer, 0, nBytes);
            }
        }

        // Flushing here pushes buffered bytes through a wrapping stream before the caller reads or
        // closes it.
        if (out != null)
            out.flush();
    }

    private static String convertMemoryStreamToString(ByteArrayOutputStream stream) {
        String result;
        try {
            // toString with a charset name throws only when that charset is unsupported; the bytes
            // are then decoded with the platform default charset instead.
            result = stream.toString("UTF-8");
        } catch (Exception e) {
            // fallback to default chars encoding
            result = stream.toString();
        }

        return result;
    }
    
    /**
     * Invoke the given command and read all output into the given OutputStream. The command will inherit its
     * CWD and environment from the VM
     *
     * @param command List of command arguments for CreateProcess and execvp
     * @param out Stream to write process output to
     * @return the returned completion code
     * @throws Exception
     */
    public static int invokeProcessAndReadOutputToStream(List<String> command, OutputStream out) throws Exception {
        if (command == null)
            throw new Exception("command is null");

        int result = -1;

        ProcessBuilder builder = new ProcessBuilder();
        // Merging stderr into stdout lets one reader drain both streams, so neither pipe can fill
        // up unread; out therefore receives error text interleaved with normal output.
        builder.redirectErrorStream(true);
        // The first list element is the program and the rest are its arguments, passed directly
        // without a shell.
        builder.command(command);
        Process process = builder.start();

        // waitFor runs in finally, so even when copying fails the call blocks until the process
        // exits, and the copying exception then propagates instead of an exit code.
        try {

            // try-with-resources closes the process output pipe even when writing into out throws.
            try (InputStream is = process.getInputStream()) {
                readStreamIntoStream(is, out);
            }

        } finally {

            // make sure the process gets cleaned up
            result = process.waitFor();
        }
        return result;
    }

    /**
     * Invoke the given command and read all output into memory. The command will inherit its
     * CWD and environment from the VM
     *
     * @param command List of command arguments for CreateProcess and execvp
     * @return A ByteArrayOutputStream containing all of the process output
     * @throws Exception
     */
    public static ByteArrayOutputStream invokeProcessAndReadOutputIntoMemory(List<String> command) throws Exception {
        // The whole combined output is held in memory before this returns.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        invokeProcessAndReadOutputToStream(command, baos);

        return baos;
    }
    
    /**
     * Invoke the given command and read all output into memory. The command will inherit its
     * CWD and environment from the VM
     *
     * @param command List of command arguments for CreateProcess and execvp
     * @return All data read from process output as a string
     * @throws Exception
     */
    public static String invokeProcessAndReadOutputIntoString(List<String> command) throws Exception {
        ByteArrayOutputStream baos = invokeProcessAndReadOutputIntoMemory(command);
        return convertMemoryStreamToString(baos);
    }
    
    /**
     * Invoke the given command, piping the given data to the process' stdin. Read all process output into a return stream
     * @param command List of command argumant for CreateProcess and execvp
     * @param input binary stream for piping into process
     * @return The process output
     * @throws Exception
     */

    public static ByteArrayOutputStream invokeProcessPipeInputAndReadOutputIntoMemory(List<String> command, InputStream input) throws Exception {
        return invokeProcessPipeInputAndReadOutputIntoMemory(command, input, null);
    }

    /**
     * Invoke the given command with additional environment variables, piping the given data to the process' stdin.
     * Read all process output into a return stream
     * @param command List of command argumant for CreateProcess and execvp
     * @param input binary stream for piping into process
     * @param env (Optional) Additional environment variables for the process
     * @return The process output
     * @throws Exception
     */
    public static ByteArrayOutputStream invokeProcessPipeInputAndReadOutputIntoMemory(List<String> command, InputStream input, Map<String, String> env) throws Exception {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        invokeProcessPipeInputAndReadOutputToStream(command, input, result, env);
        return result;
    }

    /**
     * Invoke the given command and pipe the given input stream to the process
     * @param command List of command argumant for CreateProcess and execvp
     * @param input The data to pipe into the process
     * @param out The stream where process output is written
     * @return The process return code
     * @throws Exception
     */
    public static int invokeProcessPipeInputAndReadOutputToStream(List<String> command, InputStream input, OutputStream out) throws Exception {
        return invokeProcessPipeInputAndReadOutputToStream(command, input, out, null);
    }

    /**
     * Starts the command and returns the running process at once, while a new thread copies input
     * into its stdin and then closes both input and stdin. Closing stdin is what gives the child
     * end of file. The caller owns the returned process and must drain its output and wait for it,
     * as invokeProcessPipeInputAndReadOutputToStream does; otherwise the child can block writing
     * output while the feeder thread blocks writing input.
     */
    public static Process invokeProcessPipeInput(List<String> command, InputStream input, Map<String, String> env) throws Exception {
        if (command == null)
            throw new Exception("command is null");

        if (input == null)
            throw new Exception("input is null");

        ProcessBuilder builder = new ProcessBuilder();
        builder.redirectErrorStream(true);
        // putAll adds to or overrides entries in the copy of the VM environment that
        // ProcessBuilder starts with; a null env leaves that copy unchanged.
        if (env != null)
            builder.environment().putAll(env);

        builder.command(command);
        Process process = builder.start();

        OutputStream output = process.getOutputStream();

        // feed stdin on its own thread so the caller can drain the output concurrently
        new Thread(new Runnable() { public void run() {

        try {

            try {
                // A copy failure is only logged at debug level; the finally block still closes
                // stdin so the child sees end of file.
                readStreamIntoStream(input, output);
            } catch (IOException e) {
                PortfolioLog.debug("error sending file to command line tool", e);
            }

        } finally {
            try {
                input.close();
            } catch (Exception e) {
                PortfolioLog.error("invokeProcessPipeInputAndReadOutputToStream failed to close input stream: " + e.getMessage(), e);
            }

            try {
                output.close();
            } catch (Exception e) {
                PortfolioLog.error("invokeProcessPipeInputAndReadOutputToStream failed to close output stream: " + e.getMessage(), e);
            }
        }
        }}).start();

        return process;
    }
    
        /**
     * Invoke the given command with additional environment variables and pipe the given input stream to the process
     * @param command List of command argumant for CreateProcess and execvp
     * @param input The data to pipe into the process
     * @param out The stream where process output is written
     * @param env (Optional) Additional environment variables for the process
     * @return The process return code
     * @throws Exception
     */
    public static int invokeProcessPipeInputAndReadOutputToStream(List<String> command, InputStream input, OutputStream out, Map<String, String> env) throws Exception {
        int result = -1;

        // The stdin feeder thread is already running when this returns, so reading output here at
        // the same time keeps both pipes moving.
        Process process = invokeProcessPipeInput(command, input, env);

        try {
            try (InputStream is = process.getInputStream()) {
                readStreamIntoStream(is, out);
            }

        } finally {

            // make sure the process gets cleaned up
            result = process.waitFor();
        }
        return result;
    }

    /**
     * Invoke the given command and pipe the given file over to the process' input stream.
     * Read all output into memory and return it as a string
     * @param command List argument for CreateProcess and execvp
     * @param input The data for the process
     * @return The process output
     * @throws Exception
     */
    public static String invokeProcessPipeInputAndReadOutputIntoString(List<String> command, InputStream input) throws Exception {
        return invokeProcessPipeInputAndReadOutputIntoString(command, input, null);
    }

    /**
     * Invoke the given command with additional environment variables and pipe the given file over to the process' input stream.
     * Read all output into memory and return it as a string
     * @param command List argument for CreateProcess and execvp
     * @param input The data for the process
     * @param env (Optional) Additional environment variables for the process
     * @return The process output
     * @throws Exception
     */
    public static String invokeProcessPipeInputAndReadOutputIntoString(List<String> command, InputStream input, Map<String, String> env) throws Exception {
        // These checks throw before any buffer is allocated, with the same messages
        // invokeProcessPipeInput would give.
        if (command == null)
            throw new Exception("command is null");

        if (input == null)
            throw new Exception("input is null");

        ByteArrayOutputStream processOutput = invokeProcessPipeInputAndReadOutputIntoMemory(command, input, env);
        return convertMemoryStreamToString(processOutput);
    }
}
