/*
 * Serves /DicePing by returning, under dices, DiceManager.getDiceList() as a JSON array; it reads
 * no parameters and always returns OK.
 */
package astral.dice.api.handler;

import astral.dice.DiceManager;
import astral.dice.api.ErrorCodes;
import astral.dice.api.HttpHandler;
import astral.dice.api.HttpRequest;
import astral.dice.api.WebPath;

import org.json.JSONArray;

@WebPath(path = "/DicePing")
public class DicePing extends HttpHandler {
    @Override
    public int handle(HttpRequest request) {
        request.putRespond("dices",new JSONArray(DiceManager.getDiceList()));
        return ErrorCodes.HANDLE_OK;
    }
}
