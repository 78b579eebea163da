/*
 * Part of the backend stand-in (see Backend): users and their accounts on 30154 /user/*.
 */
package backend;

public class AccountApi {
    public AccountApi(final Backend backend) {
    }
}
