/*
 * Plain holder for a user's identity, contact and product fields.
 */
package garsatix.com.gp;

public class UserData {
    public String id;
    public String first_name;
    public String last_name;
    public String customer_number;
    public String email;
    public String[] active_products;
}
