package client.api;

import core.Api;

import common.Equality;

/**
 * Identifies a client by API, options and account name.
 */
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
        // Compares exactly the three fields that feed the hash, keeping equals and hashCode
        // consistent.
        return Equality.areEqual(this.api, other.api) && Equality.areEqual(this.options, other.options) && Equality
            .areEqual(this.accountName, other.accountName);
    }

    private ApiKey(Api<O> api, O options, String  accountName) {
        this.api = api;
        this.options = options;
        this.accountName = accountName;
        // All three fields are final, so the hash is computed once here and hashCode just returns
        // it.
        this.hash = Equality.hashOf(this.api, this.options, this.accountName);
    }

    public static <O extends Api.ApiOptions> ApiKey<O> of(Api<O> api, O options, String accountName) {
        return new ApiKey<O>(api, options, accountName);
    }

    public final String getApiName() {
        return this.api.getName();
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
