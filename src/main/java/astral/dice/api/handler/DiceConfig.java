/*
 * Serves /DiceConfig. The bid parameter picks the dice and sub picks the action: list returns the
 * config indicators, read returns a results object for the given keys, and write stores key/value
 * pairs. Any other sub leaves the reply empty and still returns OK.
 */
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
                // Accepts one key or key[] arrays; with neither, the call returns LEAK_PARAM and
                // nothing is read.
                final String [] keys = request.getParams("key");
                if(keys == null)
                    return ErrorCodes.HANDLE_LEAK_PARAM;
                JSONObject results = new JSONObject();
                for (String key : keys) {
                    results.put(key, dice.readDiceConfig(key));
                }
                request.putRespond("results", results);
            }
            case "write" -> {
                final String [] keys = request.getParams("key");
                String [] values = request.getParams("value");
                if(keys == null)
                    return ErrorCodes.HANDLE_LEAK_PARAM;
                // With no values at all, every key is written as an empty string.
                if(values == null)
                    values = new String[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    // Values pair with keys by index. Example: key[]=a&key[]=b&value=x writes
                    // a="x" and b="", because index 1 is past the one value.
                    if(i >= values.length || values[i] == null){
                        dice.writeDiceConfig(keys[i], "");
                    } else {
                        dice.writeDiceConfig(keys[i], values[i]);
                    }
                }
            }
        }
        return ErrorCodes.HANDLE_OK;
    }
}
