/*
 * A read-only holder whose fields a deserializer sets, since it has no setters or constructor.
 */
package pay.messenger.model;

/**
 * The answer of the data call: the value sent and its length.
 */
public class DataResponse {

    private String data;
    private int length;

    public String getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
