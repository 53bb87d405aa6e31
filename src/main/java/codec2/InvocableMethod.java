package codec2;

import com.quanoria.IInvocable;

/**
 * A final subclass of IInvocable.Method that declares no members.
 */
public final class InvocableMethod extends IInvocable.Method {}
