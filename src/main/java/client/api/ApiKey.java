/*
 * Identifies a client API connection by its API, options and account name so that keys can be used
 * in hash maps; instances are built only through of(), and equality and hashing both use exactly
 * these three fields.
 */
package client.api;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class ApiKey<O extends Api.ApiOptions> {
    private final Api<O> api;
    private final O options;
    private final String accountName;
    private final int hash;

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ApiKey)) {
            return false;
        }
        ApiKey other = (ApiKey) obj;
        // Each field is compared null-tolerantly, so two keys with null options or null account
        // names still count as equal.
        return Objects.equal(this.api, other.api) && Objects.equal(this.options, other.options) && Objects
            .equal(this.accountName, other.accountName);
    }

    private ApiKey(Api<O> api, O options, String  accountName) {
        this.api = api;
        this.options = options;
        this.accountName = accountName;
        // Computed once; the fields are final, so the cached value stays consistent with equals().
        this.hash = Objects.hashCode(this.api, this.options, this.accountName);
    }

    public static <O extends Api.ApiOptions> ApiKey<O> of(Api<O> api, O options, String accountName) {
        return new ApiKey<O>(api, options, accountName);
    }

    public final String getApiName() {
        return this.api.zad();
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
