/* Stand-in for Google Play services (com.google.android.gms, Google sign-in), which needs the Play
 * services app that no machine here has: only the members the app calls. See Auth. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().build();

    final String idTokenClientId;
    final String serverClientId;
    final List<Scope> scopes;
    final boolean email;

    private GoogleSignInOptions(Builder b) {
        idTokenClientId = b.idTokenClientId;
        serverClientId = b.serverClientId;
        scopes = new ArrayList<>(b.scopes);
        email = b.email;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public List<Scope> getScopes() {
        return new ArrayList<>(scopes);
    }

    public boolean isEmailRequested() {
        return email;
    }

    public static final class Builder {
        private String idTokenClientId;
        private String serverClientId;
        private final List<Scope> scopes = new ArrayList<>();
        private boolean email;

        /**
         * Private here, while Play services gives GoogleSignInOptions.Builder a public no-argument
         * constructor.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
            serverClientId = options.serverClientId;
            scopes.addAll(options.scopes);
            email = options.email;
        }

        /**
         * Unlike Play services, the id is kept apart from serverClientId, so getServerClientId
         * stays null when only requestIdToken was called.
         */
        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
