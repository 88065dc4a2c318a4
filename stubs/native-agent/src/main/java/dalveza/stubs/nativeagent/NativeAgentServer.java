package dalveza.stubs.nativeagent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the native agent, the helper program the server starts from
 * applications/native-agent and asks about this machine's folders, on a POSIX machine: paths map
 * to themselves, disk space comes from the file system, and watched folders are followed with a
 * WatchService. It listens on a free port of 127.0.0.1, written to native-agent.port in its working
 * folder; each connection carries one request, "<length>\n<JSON>", and gets its answer the same
 * way. The server's "shutdown control" request is left open: when the server closes it, the agent
 * ends. "get folder tree" gives the folder as nested "fi" (files) and "fo" (folders) lists; "get
 * changes for folder" gives the changes logged since a change number, with types 1 add file, 2 add
 * folder, 3 delete file, 4 delete folder, 5 modify file. Paths in changes are relative, with '/';
 * file times are in seconds.
 */
public class NativeAgentServer
{
    // one watched folder and the changes seen in it since watching began
    private static class Watch
    {
        Path root;
        String versionGuid = UUID.randomUUID().toString();
        Set<String> clientIds = new HashSet<String>();
        WatchService service;
        Map<WatchKey, Path> keys = new HashMap<WatchKey, Path>();
        Set<Path> folders = new HashSet<Path>();
        List<JSONObject> changes = new ArrayList<JSONObject>();
    }

    private static Map<String, Watch> watches = new HashMap<String, Watch>();

    public static void main(String[] args) throws Exception
    {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Files.write(Paths.get("native-agent.port"), String.valueOf(server.getLocalPort()).getBytes("UTF-8"));
        while (true)
        {
            final Socket socket = server.accept();
            new Thread()
            {
                public void run()
                {
                    serve(socket);
                }
            }.start();
        }
    }

    private static void serve(Socket socket)
    {
        try
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            JSONObject request = new JSONObject(read(in));
            if ("shutdown control".equals(request.getString("command")))
            {
                // the server holds this open while it runs
                while (in.read() >= 0)
                    ;
                System.exit(0);
            }
            byte[] answer = answer(request).toString().getBytes("UTF-8");
            OutputStream out = socket.getOutputStream();
            out.write((answer.length + "\n").getBytes("UTF-8"));
            out.write(answer);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private static String read(InputStream in) throws IOException
    {
        int length = 0;
        int b;
        while ((b = in.read()) != '\n')
        {
            if (b < '0' || b > '9')
                throw new IOException("bad request length");
            length = 10 * length + (b - '0');
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (body.size() < length && (n = in.read(buffer, 0, Math.min(buffer.length, length - body.size()))) > 0)
            body.write(buffer, 0, n);
        return body.toString("UTF-8");
    }

    static synchronized JSONObject answer(JSONObject request) throws IOException
    {
        String command = request.getString("command");
        JSONObject params = request.getJSONObject("parameters");
        String path = params.optString("path");
        JSONObject result = new JSONObject();
        if ("resolve path".equals(command) || "get best internal path".equals(command))
        {
            result.put("path", path);
        }
        else if ("get volume disk space".equals(command))
        {
            // the volume holding path, or its nearest existing parent
            File f = new File(path).getAbsoluteFile();
            while (f != null && !f.exists())
                f = f.getParentFile();
            result.put("bytes", f == null ? 0 : f.getUsableSpace());
        }
        else if ("start watching folder".equals(command))
        {
            Watch w = watches.get(path);
            if (w == null)
            {
                w = new Watch();
                w.root = Paths.get(path);
                w.service = FileSystems.getDefault().newWatchService();
                register(w, w.root, false);
                watches.put(path, w);
            }
            String clientId = UUID.randomUUID().toString();
            w.clientIds.add(clientId);
            result.put("clientId", clientId);
        }
        else if ("stop watching folder".equals(command))
        {
            Watch w = watches.get(path);
            if (w != null && w.clientIds.remove(params.optString("clientId")) && w.clientIds.isEmpty())
            {
                watches.remove(path);
                w.service.close();
            }
        }
        else if ("get folder tree".equals(command))
        {
            Watch w = watches.get(path);
            File folder = new File(path);
            if (!folder.isDirectory())
            {
                result.put("error", "folder not found: " + path);
            }
            else
            {
                if (w != null)
                {
                    poll(w);
                    result.put("versionGuid", w.versionGuid);
                    result.put("changeNumber", w.changes.size());
                }
                result.put("f", 0);
                addFolderContents(result, folder);
            }
        }
        else if ("get changes for folder".equals(command))
        {
            Watch w = watches.get(path);
            boolean found = w != null && w.versionGuid.equals(params.optString("versionGuid"));
            result.put("found", found);
            if (found)
            {
                poll(w);
                JSONArray changes = new JSONArray();
                for (int i = Math.max(0, params.optInt("changeNumber")); i < w.changes.size(); i++)
                    changes.put(w.changes.get(i));
                result.put("changeNumber", w.changes.size());
                result.put("changes", changes);
            }
        }
        else
        {
            result.put("error", "unknown command: " + command);
        }
        return result;
    }

    private static void addFolderContents(JSONObject json, File folder)
    {
        JSONArray files = new JSONArray();
        JSONArray folders = new JSONArray();
        File[] children = folder.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                JSONObject entry = new JSONObject();
                entry.put("n", child.getName());
                if (child.isDirectory())
                {
                    entry.put("f", 0);
                    addFolderContents(entry, child);
                    folders.put(entry);
                }
                else
                {
                    entry.put("m", child.lastModified() / 1000);
                    files.put(entry);
                }
            }
        }
        json.put("fi", files);
        json.put("fo", folders);
    }

    // watches folder and its subfolders; with log, records what they hold as added
    private static void register(Watch w, Path folder, boolean log) throws IOException
    {
        w.keys.put(folder.register(w.service, StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY), folder);
        w.folders.add(folder);
        File[] children = folder.toFile().listFiles();
        if (children == null)
            return;
        for (File child : children)
        {
            if (child.isDirectory())
            {
                if (log)
                    logChange(w, 2, child.toPath());
                register(w, child.toPath(), log);
            }
            else if (log)
            {
                logChange(w, 1, child.toPath());
            }
        }
    }

    // moves the events waiting in the watch service to the change log
    private static void poll(Watch w) throws IOException
    {
        WatchKey key;
        while ((key = w.service.poll()) != null)
        {
            Path folder = w.keys.get(key);
            for (WatchEvent<?> event : key.pollEvents())
            {
                if (folder == null || event.kind() == StandardWatchEventKinds.OVERFLOW)
                    continue;
                Path path = folder.resolve((Path) event.context());
                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE)
                {
                    if (path.toFile().isDirectory())
                    {
                        logChange(w, 2, path);
                        register(w, path, true);
                    }
                    else
                    {
                        logChange(w, 1, path);
                    }
                }
                else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE)
                {
                    logChange(w, w.folders.remove(path) ? 4 : 3, path);
                }
                else if (path.toFile().isFile())
                {
                    logChange(w, 5, path);
                }
            }
            if (!key.reset())
                w.keys.remove(key);
        }
    }

    private static void logChange(Watch w, int type, Path path)
    {
        JSONObject change = new JSONObject();
        change.put("t", type);
        change.put("p", w.root.relativize(path).toString().replace(File.separatorChar, '/'));
        change.put("p2", "");
        if (type == 1 || type == 5)
            change.put("m", path.toFile().lastModified() / 1000);
        change.put("r", System.currentTimeMillis());
        w.changes.add(change);
    }
}
