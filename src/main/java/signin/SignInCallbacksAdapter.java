package signin;

/**
 * Concrete callback that ignores every result unless a subclass overrides onResult.
 */
public class SignInCallbacksAdapter extends SignInCallbacksStub
{

    public SignInCallbacksAdapter()
    {
    }

    // No-op by default; subclasses handle the result.
    @Override
    public void onResult(AuthResponse response)
    {
    }
}
