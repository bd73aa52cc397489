package com.syvavex.base.authorization;

import com.syvavex.base.BaseApplication;

/**
 * Test accounts offered by the login screen of debug builds: an empty login picks the first one,
 * a known login with an empty password gets its password filled in.
 */
public class TestUser {

    /** No test accounts are configured for this build. */
    private static final TestUser[] TEST_USERS = {};

    private final String login;
    private final String password;

    public TestUser(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * With TEST_USERS empty this is always false, even in debug builds.
     */
    public static boolean areTestUsersEnabled() {
        return BaseApplication.getInstance().isDebugBuild() && TEST_USERS.length > 0;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public static TestUser[] getTestUsers() {
        return TEST_USERS;
    }

    /**
     * Case-insensitive match on the login. Returns null for an unknown or null login, and always
     * null while TEST_USERS is empty.
     */
    public static TestUser getTestUser(String login) {
        for (TestUser user : TEST_USERS) {
            if (user.login.equalsIgnoreCase(login)) {
                return user;
            }
        }
        return null;
    }
}
