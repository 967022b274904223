/*
 * Serves the /DiceFileManager endpoint for one bot's data folder. handle builds the bot's
 * DiceHelper and takes its DiceFunctions. The reload sub-method refreshes those functions and
 * returns before any path is read. Every other sub-method first resolves the path parameter
 * against the canonical data root and refuses anything that lies outside it. It then lists a
 * folder as JSON entries, reads or writes a file as UTF-8 text, or deletes a single file.
 * IOExceptions leave handle unchecked through @SneakyThrows.
 */
package astral.dice.api.handler;

import astral.dice.DiceHelper;
import astral.dice.DiceManager;
import astral.dice.api.ErrorCodes;
import astral.dice.api.HttpHandler;
import astral.dice.api.HttpRequest;
import astral.dice.api.WebPath;
import astral.dice.diceFunction.DiceFunctions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理骰娘数据目录下的文件：list / read / write / delete 以 path 为相对路径，reload 重新载入。
 */
@WebPath(path = "/DiceFileManager")
public class DiceFileManager extends HttpHandler {
    @Override
    @SneakyThrows
    public int handle(HttpRequest request) {
        DiceHelper dice = DiceManager.createDice(request.getBotId(), null);
        DiceFunctions functions = dice.getDiceFunction();
        if (request.getSubMethod().equals("reload")) {
            functions.fresh();
            return ErrorCodes.HANDLE_OK;
        }
        // Both the root and the target are made canonical, so ".." segments and symbolic links are
        // resolved before the check; "../x" ends outside the root and is refused.
        File root = new File(functions.root()).getCanonicalFile();
        File file = new File(root, request.getParam("path")).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling folder such as "root2" does
        // not pass as lying under "root".
        if (!file.toPath().startsWith(root.toPath())) {
            throw new IOException("路径不在骰娘数据目录内: " + request.getParam("path"));
        }
        switch (request.getSubMethod()) {
            case "list" -> {
                JSONArray files = new JSONArray();
                File[] list = file.listFiles();
                // listFiles returns null for a plain file or a missing path, and the reply is then
                // an empty array.
                if (list != null) {
                    for (File f : list) {
                        JSONObject jb = new JSONObject();
                        jb.put("name", f.getName());
                        jb.put("directory", f.isDirectory());
                        jb.put("size", f.length());
                        jb.put("modifyTime", f.lastModified());
                        files.put(jb);
                    }
                }
                request.putRespond("files", files);
            }
            case "read" -> request.putRespond("content", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            case "write" -> {
                File parent = file.getParentFile();
                // Missing parent folders are created before writing; Files.write replaces any
                // existing content.
                if (!parent.exists() && !parent.mkdirs())
                    throw new IOException("无法创建目录: " + parent);
                Files.write(file.toPath(), request.getParam("content").getBytes(StandardCharsets.UTF_8));
            }
            case "delete" -> {
                // The root itself is refused. deleteIfExists throws on a folder that still holds
                // files, and the reply reports whether anything was removed.
                if (file.equals(root))
                    return ErrorCodes.HANDLE_LEAK_PARAM;
                request.putRespond("deleted", Files.deleteIfExists(file.toPath()));
            }
        }
        return ErrorCodes.HANDLE_OK;
    }
}
