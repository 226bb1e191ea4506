/*
 * A mutable holder filled field by field; the message and each answer start null until the creator
 * sets them.
 */
package yo.host.ui.landscape.common.model;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A question for the user and what each answer does; an answer left null does nothing. */
public final class DialogData {
    public String message;
    public Function0<Unit> onPositive;
    public Function0<Unit> onNegative;
    public Function0<Unit> onNeutral;
}
