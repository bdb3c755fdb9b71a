/*
 * Stand-in for the GDB debug launch's watch-expression delegate: the Expressions view evaluates its watch expressions
 * through it. The stand-in target's GdbLiveDataService evaluates each expression; the result is the value text GDB
 * answered, or an error when GDB refuses the expression. Evaluated off the UI thread, as GDB may be slow to answer.
 */
package qxliveview.stubs;

import java.util.concurrent.CompletableFuture;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.core.model.IWatchExpressionDelegate;
import org.eclipse.debug.core.model.IWatchExpressionListener;
import org.eclipse.debug.core.model.IWatchExpressionResult;

public class StandInWatchExpressionDelegate implements IWatchExpressionDelegate {

	@Override
	public void evaluateExpression(String expression, IDebugElement context, IWatchExpressionListener listener) {
		StandInDebugTarget target = (StandInDebugTarget) context.getDebugTarget();
		CompletableFuture.runAsync(() -> {
			String text = target.gdb.evaluateExpression(expression);
			IValue value = text == null ? null : new Value(target, text);
			listener.watchEvaluationFinished(new IWatchExpressionResult() {
				@Override
				public IValue getValue() {
					return value;
				}

				@Override
				public boolean hasErrors() {
					return value == null;
				}

				@Override
				public String[] getErrorMessages() {
					return value == null ? new String[] { "GDB cannot evaluate " + expression } : new String[0]; //$NON-NLS-1$
				}

				@Override
				public String getExpressionText() {
					return expression;
				}

				@Override
				public DebugException getException() {
					return null;
				}
			});
		});
	}

	/** A value as GDB printed it, without type or children. */
	private static class Value extends DebugElement implements IValue {
		private final String text;

		Value(StandInDebugTarget target, String text) {
			super(target);
			this.text = text;
		}

		@Override
		public String getModelIdentifier() {
			return getDebugTarget().getModelIdentifier();
		}

		@Override
		public String getReferenceTypeName() {
			return ""; //$NON-NLS-1$
		}

		@Override
		public String getValueString() {
			return text;
		}

		@Override
		public boolean isAllocated() {
			return true;
		}

		@Override
		public IVariable[] getVariables() {
			return new IVariable[0];
		}

		@Override
		public boolean hasVariables() {
			return false;
		}
	}
}
