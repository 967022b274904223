/*
 * Serves /DiceKeywords over the keyword-reply manager of the dice named by bid. sub=list returns
 * every entry as a JSON array. sub=set adds, edits or deletes one entry, depending on whether uuid
 * is empty and whether delete is true. Entry ids travel as decimal strings in both directions. set
 * reports modified with the id only when the manager confirms the change. An unknown id or any
 * other sub still returns OK with no modified key.
 */
package astral.dice.api.handler;

import astral.dice.DiceHelper;
import astral.dice.DiceManager;
import astral.dice.api.ErrorCodes;
import astral.dice.api.HttpHandler;
import astral.dice.api.HttpRequest;
import astral.dice.api.WebPath;
import astral.dice.diceFunction.DiceKeywordsReplyManager;
import astral.dice.diceFunction.database.entity.data.KeywordsReplyData;

import java.util.ArrayList;

import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONObject;

@WebPath(path = "/DiceKeywords")
public class DiceKeywords extends HttpHandler {
    @Override
    @SneakyThrows
    public int handle(HttpRequest request) {
        DiceHelper dice = DiceManager.createDice(request.getBotId(), null);
        DiceKeywordsReplyManager manager = dice.getDiceFunction().getDiceKeywordsReplyManager();
        switch (request.getSubMethod()){
            case "list" -> {
                ArrayList<KeywordsReplyData> list = manager.list();
                JSONArray retData = new JSONArray();
                for (KeywordsReplyData data : list) {
                    JSONObject jb = new JSONObject();
                    jb.put("mode", data.getMode().name());
                    jb.put("weight", data.getWeight());
                    jb.put("keyword", data.getKeyword());
                    // Sent as a string, so a client that reads JSON numbers as doubles keeps every
                    // digit of the long id.
                    jb.put("uuid",String.valueOf(data.getUuid()));
                    jb.put("content", data.getContent());
                    jb.put("legacy", data.getLegacy());
                    jb.put("modifyTime", data.getModifyTime());
                    retData.put(jb);
                }
                request.putRespond("list",retData);
            }
            case "set" -> {
                String uuid = request.getParam("uuid");
                // These parses run before the branch below, so even a delete needs a valid
                // ReplyType name and an integer weight. An empty mode makes valueOf throw, and an
                // empty weight makes parseInt throw; either way HttpHandler replies with success
                // false.
                KeywordsReplyData.ReplyType mode = KeywordsReplyData.ReplyType.valueOf(request.getParam("mode"));
                int weight = Integer.parseInt(request.getParam("weight"));
                String content = request.getParam("content");
                String keyword = request.getParam("keyword");
                boolean legacy = Boolean.parseBoolean(request.getParam("legacy"));
                KeywordsReplyData result = null;
                // An empty uuid means a new entry; the manager's returned entry supplies the id
                // reported back.
                if(uuid.isEmpty()) {
                    result = manager.add(mode, weight, keyword, content, legacy);
                } else {
                  // A non-numeric uuid throws here; an unknown one leaves result null, so nothing
                  // is modified or reported.
                  KeywordsReplyData data = manager.find(Long.parseLong(uuid));
                  if(data != null) {
                      boolean delete = Boolean.parseBoolean(request.getParam("delete"));
                      // On delete the other submitted fields are ignored and the entry is removed
                      // as stored.
                      if (delete) {
                          if(manager.remove(data.getUuid()))
                              result = data;
                      } else {
                          data.setLegacy(legacy);
                          data.setKeyword(keyword);
                          data.setContent(content);
                          data.setWeight(weight);
                          data.setMode(mode);
                          // Edits overwrite every field, so a client must resend unchanged ones;
                          // the modification time becomes the current epoch milliseconds.
                          data.setModifyTime(System.currentTimeMillis());
                          if (manager.update(data))
                              result = data;
                      }
                  }
                }
                if(result != null)
                    request.putRespond("modified", String.valueOf(result.getUuid()));
            }
        }
        return ErrorCodes.HANDLE_OK;
    }
}
