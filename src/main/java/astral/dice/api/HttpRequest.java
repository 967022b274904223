/*
 * Wraps the servlet parameter map for handlers and gathers their reply in a JSONObject that
 * HttpHandler writes out as data. Lookups read the first value of a name. A missing name gives an
 * empty string, not null.
 */
package astral.dice.api;

import java.util.Map;

import lombok.SneakyThrows;
import org.json.JSONObject;

public class HttpRequest {
    private final JSONObject response;
    private final Map<String, String[]> params;
    HttpRequest(Map<String, String[]> parameterMap) {
        this.response = new JSONObject();
        this.params = parameterMap;
    }

    /**
     * 添加一个键值对信息至响应数据包。
     * @param key 键
     * @param value 值
     */
    @SneakyThrows
    public void putRespond(String key, Object value){
        this.response.put(key,value);
    }

    /**
     * 获取参数。
     */
    public String getParam(String key){
        // Handlers therefore test isEmpty() rather than null; with repeated names such as a=1&a=2,
        // only "1" is seen.
        if(!params.containsKey(key)){
            return "";
        }
        return params.get(key)[0];
    }

    /**
     * 获取参数。
     */
    public String [] getParams(String key){
        // A non-empty plain value wins. Otherwise the name with [] appended is tried. Example:
        // key=x gives ["x"]; key[]=x&key[]=y gives ["x","y"]; neither gives null. An explicit
        // empty key= also falls through to key[].
        final String singleData = getParam(key);
        if(singleData.isEmpty()){
            final String arrName = key+"[]";
            if(!params.containsKey(arrName)){
                return null;
            }
            return params.get(arrName);
        }
        return new String[]{singleData};
    }

    public String getBotId(){
        return getParam("bid");
    }
    public String getSubMethod(){
        return getParam("sub");
    }
    public JSONObject getServerResponse(){
        return this.response;
    }
}
