package astral.dice.api.handler;

import astral.dice.DiceHelper;
import astral.dice.DiceManager;
import astral.dice.api.ErrorCodes;
import astral.dice.api.HttpHandler;
import astral.dice.api.HttpRequest;
import astral.dice.api.WebPath;

import lombok.SneakyThrows;
import org.json.JSONObject;

@WebPath(path = "/DiceConfig")
public class DiceConfig extends HttpHandler {
    @Override
    @SneakyThrows
    public int handle(HttpRequest request) {
        DiceHelper dice = DiceManager.createDice(request.getBotId(), null);
        switch (request.getSubMethod()){
            case "list" -> request.putRespond("configs", new JSONObject(dice.getDiceConfigsIndicator()));
            case "read" -> {
                final String [] k = request.getParams("key");
                if(k == null)
                    return ErrorCodes.HANDLE_LEAK_PARAM;
                JSONObject re = new JSONObject();
                for (String s : k) {
                    re.put(s, dice.readDiceConfig(s));
                }
                request.putRespond("results", re);
            }
            case "write" -> {
                final String [] k = request.getParams("key");
                String [] v = request.getParams("value");
                if(k == null)
                    return ErrorCodes.HANDLE_LEAK_PARAM;
                if(v == null)
                    v = new String[k.length];
                for (int i = 0; i < k.length; i++) {
                    if(i >= v.length || v[i] == null){
                        dice.writeDiceConfig(k[i], "");
                    } else {
                        dice.writeDiceConfig(k[i], v[i]);
                    }
                }
            }
        }
        return ErrorCodes.HANDLE_OK;
    }
}
