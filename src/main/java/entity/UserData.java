/*
 * Holds a customer id plus two string lists, friends and studied, each replaced whole through its
 * setter; `toString` renders both lists.
 */
package entity;

import java.util.List;

public class UserData {

    private List<String> friendsList;
    private List<String> studiedList;
    private Integer custId;

    public Integer getCustId() {
        return custId;
    }

    public void setCustId(Integer custId) {
        this.custId = custId;
    }

    public List<String> getFriendsList() {
        return friendsList;
    }

    public void setFriendsList(List<String> friendsList) {
        this.friendsList = friendsList;
    }

    public List<String> getStudiedList() {
        return studiedList;
    }

    public void setStudiedList(List<String> studiedList) {
        this.studiedList = studiedList;
    }

    @Override
    public String toString() {
        // Each entry is prefixed with a comma, so friends ["12","34"] give "Friends(,12,34)", and
        // a null or empty list gives "()".
        String temp = "User Data containing Friends(";
        if (friendsList != null) {
            for (String s : friendsList) {
                temp += "," + s;
            }
        }
        temp += ") Studied(";
        if (studiedList != null) {
            for (String s : studiedList) {
                temp += "," + s;
            }
        }
        temp += ")";
        return temp;
    }
}
