/*
 * Keeps the ordered list of watched expressions for a live-watch view and mirrors each one as a
 * GDB variable object through an IGDBLiveDataService. The service is looked up afresh on every
 * call and skipped while it is missing or unregistered. Expressions are created, assigned,
 * reformatted and deleted on the service side as the list changes, and children are fetched
 * lazily, with large arrays split into blocks of 100. A background PollThread calls ParallelUpdate
 * every 10 ms while auto-update is on: the first pass after a reset recreates every variable, and
 * later passes push value changes into the tree. GDB-touching paths take both the object monitor
 * and the reentrant gdbAccesslock, and changes reach listeners through notifyExpressionUpdate,
 * sometimes from pool threads.
 */
package com.qx.ide.mcu.livewatch;

import com.qx.ide.mcu.livewatch.objects.ArrayBlock;
import com.qx.ide.mcu.livewatch.objects.ArrayExpression;
import com.qx.ide.mcu.livewatch.objects.Expression;
import com.qx.ide.mcu.livewatch.objects.IPeripheralObj;

import ilg.gnumcueclipse.debug.gdbjtag.openocd.livedata.IGDBLiveDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.eclipse.cdt.dsf.mi.service.command.output.MIVar;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarAssignInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarChange;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarCreateInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarInfoPathExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarSetFormatInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarShowAttributesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarUpdateInfo;

public class LiveExpressions {
    private final static String EQUAL_SIGN = "=";
    private final static String EMPTY_STRING = "";
    public static final int FORMAT_DEFAULT = 0;
    public static final int FORMAT_HEX = 1;
    public static final int FORMAT_DEC = 2;
    public static final int FORMAT_OCTAL = 3;
    public static final int FORMAT_BINARY = 4;
    public static final int FORMAT_STRING = 5;
    public static final int CLASS_ARRAY = 0;
    public static final int CLASS_ARRAY_BLOCK = 1;
    public static final int CLASS_PTR = 2;
    public static final int CLASS_OTHER = 3;
    public static final String PARAM_ID_NUMBER_FORMAT = "NUMBER_FORMAT";
    /**
     * Expressions registered for listening, keyed by their GDB path expression; adding one with an
     * existing path replaces the earlier entry.
     */
    private Map<String, Expression> listenExpression;

    enum ModelState {
        RESET, READY
    }

    /**
     * Linear scan of the top-level list for the first entry whose expression text is exactly "m";
     * returns null when none matches.
     */
    public Expression getListenExpression() {
        for (Expression expression : expressions) {
            if ("m".equals(expression.getExpression())) {
                return expression;
            }
        }
        return null;
    }

    /**
     * Returns the field itself rather than a copy, so changes made by callers affect this model's
     * map.
     */
    public Map<String, Expression> getListenExpressions() {
        return listenExpression;
    }

    public void clearListenExpression()
    {
        listenExpression.clear();
    }
    /**
     * Calls reset on every registered listen expression and prints each key/value pair to standard
     * output.
     */
    public void resetListenExpression()
    {
        for (Map.Entry<String, Expression> entry : listenExpression.entrySet()) {
            System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());

            Expression expr = entry.getValue();
            expr.reset();
        }
    }
    public void addToListenExpression(Expression expression)
    {
        listenExpression.put(expression.getGdbPathExpression(), expression);
    }
    /**
     * Polling worker with three states: DORMANT blocks on a semaphore, AUTOUPDATE loops
     * ParallelUpdate(false) with a short sleep, and DISPOSED ends run. State is read and written
     * under the thread object's monitor, which is separate from the model's monitor.
     */
    public class PollThread extends Thread {
        private boolean traceOn = false;
        private static final int POLL_DELAY_MS = 20;
        public final static int POLLTHREAD_DISPOSED = 1;
        public final static int POLLTHREAD_DORMANT = 2;
        public final static int POLLTHREAD_AUTOUPDATE = 3;
        /**
         * Starts with no permits; a permit is released only on the DORMANT to AUTOUPDATE
         * transition, which is what wakes run out of acquire.
         */
        private Semaphore dormantSem = new Semaphore(0);
        private int state = POLLTHREAD_DORMANT;

        public synchronized int getPollThreadState() {
            return state;
        }

        /**
         * Same-state calls are ignored, so repeated AUTOUPDATE requests release at most one
         * permit. DISPOSED also interrupts the thread, so a blocked acquire or sleep ends with
         * InterruptedException and run returns.
         */
        public synchronized void setPollThreadState(int newState) {
            if (newState != state) {
                if (POLLTHREAD_DISPOSED == newState) {
                    state = newState;
                    // send interrupt to break out of
                    // waiting on some command
                    interrupt();
                } else if (POLLTHREAD_AUTOUPDATE == newState) {
                    // Only leaving DORMANT needs a release; releasing from another state would
                    // leave a spare permit that lets a later dormant period skip its wait.
                    if (POLLTHREAD_DORMANT == state) {
                        state = newState;
                        dormantSem.release();
                    } else {
                        state = newState;
                    }
                } else if (POLLTHREAD_DORMANT == newState) {
                    state = newState;
                }
            }
        }

        @Override
        public void run() {
            TRACE_OUT("LiveExpressions:PollThread:run");
            try {
                // State is re-read each cycle, so a change made during a ParallelUpdate takes
                // effect only after that pass and its sleep.
                while (true) {
                    int state = getPollThreadState();
                    if (POLLTHREAD_DISPOSED == state) {
                        TRACE_OUT("LiveExpressions:PollThread:run, DISPOSED");
                        return;
                    } else if (POLLTHREAD_AUTOUPDATE == state) {
                        TRACE_OUT("LiveExpressions:PollThread:run, AUTOUPDATE");
                        while (POLLTHREAD_AUTOUPDATE == getPollThreadState()) {
                            ParallelUpdate(false);
                            // POLL_DELAY_MS/2 in integer math gives a 10 ms pause between passes.
                            Thread.sleep(POLL_DELAY_MS/2);
                        }
                    } else if (POLLTHREAD_DORMANT == state) {
                        TRACE_OUT("LiveExpressions:PollThread:run, DORMANT");
                        // Blocks until setPollThreadState moves the thread to AUTOUPDATE; the
                        // outer loop then re-reads the state.
                        dormantSem.acquire();
                    }
                }
            } catch (InterruptedException e) {
                TRACE_OUT("LiveExpressions:PollThread:run, interrupted.");
                return;
            }
        }

        private void TRACE_OUT(String msg) {
            if (traceOn)
                System.out.println(msg);
        }

    }
    
    private ArrayList<Expression> expressions;
    /**
     * True makes the next READY update mark all in-context expressions pristine before polling; it
     * is set again after each halted update.
     */
    private boolean clearRuntimeState = true;
    private IGDBLiveDataService liveService;
    private List<ILiveExpressionsListener> listeners;
    private PollThread pollThread = null;
    /**
     * Eight-way pool used for the parallel child fetch and the parallel per-expression update, so
     * GDB calls run concurrently while this object still holds its monitor and lock.
     */
    private final ForkJoinPool forkJoinPool = new ForkJoinPool(8);
    /**
     * Reentrant, so methods that already hold it (ParallelUpdate via reevaluate) can call
     * createExpression or createPeripheralExpression, which lock it again.
     */
    private final Lock gdbAccesslock = new ReentrantLock();

    /**
     * RESET forces the next update to recreate every GDB variable; update and ParallelUpdate
     * switch it to READY after that.
     */
    ModelState modelState = ModelState.RESET;

    /**
     * Loads persisted expressions into the list, then starts the poll thread in the DORMANT state,
     * so nothing polls until setAutoUpdate(true) is called.
     */
    public LiveExpressions() {
        expressions = new ArrayList<Expression>();
        listenExpression = new HashMap<>();
        ExpressionState.loadExpressions(expressions);
        List<String> params = ExpressionState.loadParams();
        for (String param : params) {
            if (param.startsWith(PARAM_ID_NUMBER_FORMAT)) {
                String[] seg = param.split(EQUAL_SIGN);
                if (seg.length == 2) {
                }
            }
        }
        // Copy-on-write, so notifications, which can run on pool worker threads, iterate over a
        // snapshot without ConcurrentModificationException while listeners are added or removed.
        listeners = new CopyOnWriteArrayList<ILiveExpressionsListener>();
        pollThread = new PollThread();
        pollThread.start();
    }

    public void setAutoUpdate(boolean autoUpdate)
    {
        if (autoUpdate) {
            pollThread.setPollThreadState(PollThread.POLLTHREAD_AUTOUPDATE);
        } else {
            pollThread.setPollThreadState(PollThread.POLLTHREAD_DORMANT);
        }
    }
    public void addExpressionListener(ILiveExpressionsListener listener) {
        // Duplicate registrations are skipped, so each listener gets one call per notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeExpressionListener(ILiveExpressionsListener listener) {
        listeners.remove(listener);
    }
    public synchronized void setLiveService(IGDBLiveDataService liveService) {
        this.liveService = liveService;
    }
    /**
     * Maps a FORMAT_ constant to the format string passed to setFormatVar. FORMAT_STRING shares
     * NATURAL.Format with the default, and unknown ids fall back to "natural".
     */
    private String getGdbFmt(int fmtId) {
        switch (fmtId) {
        case FORMAT_DEFAULT:
            return "NATURAL.Format";
        case FORMAT_HEX:
            return "HEX.Format";
        case FORMAT_DEC:
            return "DECIMAL.Format";
        case FORMAT_OCTAL:
            return "OCTAL.Format";
        case FORMAT_BINARY:
            return "BINARY.Format";
        case FORMAT_STRING:
            return "NATURAL.Format";
        default:
            return "natural";
        }
    }

    public ArrayList<Expression> getExpressions() {
        return expressions;
    }

    public int getSize() {
        return expressions.size();
    }

    /**
     * Creates the GDB variable for the text. When that fails (no live service, or createVar
     * returns null), a bare Expression with no GDB variable is added instead, so the entry still
     * shows and is evaluated again on the next reevaluation. Null or empty text adds nothing.
     */
    synchronized public void createExpression(String exprStr) {
        gdbAccesslock.lock();
        try {
            if (exprStr != null && !exprStr.isEmpty()) {
                Expression expr = evaluate(exprStr);
                if (expr != null) {
                    addExpression(expr);
                } else {
                    addExpression(new Expression(exprStr, null));
                }
            }
        } finally {
            gdbAccesslock.unlock();
        }
    }

    /**
     * Regenerates the peripheral's GDB expression before evaluating it, then attaches the
     * peripheral to the resulting or placeholder Expression.
     */
    public synchronized void createPeripheralExpression(IPeripheralObj peripheralObj){
        gdbAccesslock.lock();
        try {
            peripheralObj.refreshGDBExpression();
            String gdbExpression = peripheralObj.getGdbExpression();
            Expression expr = evaluate(gdbExpression);
            if (expr == null) {
                expr = new Expression(gdbExpression, null);
            }
            expr.setPeripheralObj(peripheralObj);
            addExpression(expr);
        } finally {
            gdbAccesslock.unlock();
        }
    }
    /**
     * Inserts before the current last element rather than appending, so the entry already at the
     * end stays last. Listeners are notified with null instead of a specific expression.
     */
    private synchronized void addExpression(Expression expr) {
        expressions.add(expressions.size() - 1, expr);
        notifyExpressionUpdate(null);
    }

    /**
     * Returns true only when the expression is editable, a live service exists and GDB reports no
     * error. The value stored is the one GDB echoes back, not gdbExpression as typed.
     */
    synchronized public boolean assignExpression(Expression expr, String gdbExpression) {
        gdbAccesslock.lock();
        boolean ret = false;
        try {
            if (expr.isEditable()) {
                MIVarAssignInfo info = null;

                IGDBLiveDataService tmpService = getLiveService();
                if (null != tmpService) {
                    info = tmpService.assignVar(expr.getGdbVarName(), gdbExpression);
                    if (info != null && !info.isError()) {
                        expr.setValue(info.getValue());
                        notifyExpressionUpdate(expr);
                        ret = true;
                    }
                }
            }
        } finally {
            gdbAccesslock.unlock();
        }
        return ret;
    }

    /**
     * Entries with null expression text are never removed. The GDB variable is deleted only when
     * the expression is in context and the service is reachable.
     */
    synchronized public void removeExpression(Expression expr) {
        if ((expr != null) && (expr.getExpression() != null)) {
            expressions.remove(expr);
            if (expr.inContext()) {
                IGDBLiveDataService tmpService = getLiveService();
                if (null != tmpService) {
                    tmpService.deleteVar(expr.getGdbVarName());
                }
            }
        }
    }

    /**
     * Deletes every entry with non-null text and frees its GDB variable when it is in context;
     * entries with null text are kept in place.
     */
    synchronized public void removeAllExpressions() {
        Iterator<Expression> it = expressions.iterator();
        while (it.hasNext()) {
            Expression expr = it.next();
            if (expr.getExpression() != null) {
                if (expr.inContext()) {
                    IGDBLiveDataService tmpService = getLiveService();
                    if (null != tmpService) {
                        tmpService.deleteVar(expr.getGdbVarName());
                    }
                }
                it.remove();
            }
        }
    }

    /**
     * Resets each expression and each listen expression, then moves to RESET, so the next update
     * recreates all GDB variables instead of updating the old ones.
     */
    synchronized public void reset() {
        modelState = ModelState.RESET;
        Iterator<Expression> it = expressions.iterator();
        while (it.hasNext()) {
            Expression expr = it.next();
            expr.reset();
        }
        resetListenExpression();
    }

    /**
     * Works on a snapshot because removeAllExpressions empties the live list. Each entry with text
     * is recreated through createExpression, or through createPeripheralExpression for non-normal
     * entries. Each is reinserted before the retained last entry, so [a, b, end] comes back as [a,
     * b, end].
     */
    synchronized private void reevaluate() {
        ArrayList<Expression> tmpList = new ArrayList<Expression>(expressions);
        removeAllExpressions();
        for (Expression expr : tmpList) {
            String exprString = expr.getExpression();
            if (exprString != null) {
                if (expr.isNormalExpression())
                {
                    createExpression(exprString);
                }else {
                    createPeripheralExpression(expr.getIPeripheralObj());
                }
            }
        }
    }

    /**
     * Replaces expr at its own index with a newly evaluated (or placeholder) Expression, then
     * deletes the old GDB variable if it was in context; listeners are not notified here.
     */
    synchronized public void reevaluate(Expression expr, String newExprStr) {
        Expression newExpr = evaluate(newExprStr);
        if (newExpr == null) {
            newExpr = new Expression(newExprStr, null);
        }
        int index = expressions.indexOf(expr);
        expressions.set(index, newExpr);
        if (expr.inContext()) {
            IGDBLiveDataService tmpService = getLiveService();
            if (null != tmpService) {
                tmpService.deleteVar(expr.getGdbVarName());
            }
        }
    }

    /**
     * The block name is the inclusive index range, e.g. from 100 and to 199 gives "[100..199]".
     * The block reuses the parent's GDB variable name, so its elements are later listed from that
     * variable by index range.
     */
    synchronized private ArrayBlock createArrayBlock(String blockExpr, Expression parent, int from, int to) {
        String blockName = "[" + from + ".." + to + "]";
        ArrayBlock arrBlock = new ArrayBlock(blockName, parent, from, to);
        arrBlock.setGdbVarName(parent.getGdbVarName());
        arrBlock.setNumChildren(to - from + 1);
        return arrBlock;
    }

    public Lock getLock() {
        return gdbAccesslock;
    }

    synchronized public void fetchChildren(Expression parent) {
        gdbAccesslock.lock();
        try {
            // Relies on the parent's child count already being set; arrays of up to 100 elements
            // and all other types list their children directly.
            if (parent instanceof ArrayExpression && parent.getNumChildren() > 100) {
                // arrays with more than 100 children we present as collection
                // of ArrayBlocks. Each ArrayBlock contains up to 100 elements
                // of the array.
                int nrChildren = parent.getNumChildren();
                final int BLOCKSIZE = 100;
                // Example: 250 elements gives nrBlocks 2 ([0..99] and [100..199]) and rest 50
                // ([200..249]); an exact multiple such as 200 produces no remainder block.
                int nrBlocks = nrChildren / BLOCKSIZE;
                int blockCtr;
                for (blockCtr = 0; blockCtr < nrBlocks; ++blockCtr) {
                    int from = blockCtr * BLOCKSIZE;
                    int to = (from + BLOCKSIZE) - 1;
                    String blockExpr = "*((" + parent.getExpression() + ")+" + from + ")@" + BLOCKSIZE;
                    ArrayBlock arrBlock = createArrayBlock(blockExpr, parent, from, to);
                    parent.addChildExpression(arrBlock);
                }
                int rest = nrChildren % BLOCKSIZE;
                if (rest > 0) {
                    int from = blockCtr * BLOCKSIZE;
                    int to = (from + rest) - 1;
                    String blockExpr = "*((" + parent.getExpression() + ")+" + from + ")@" + rest;
                    ArrayBlock arrBlock = createArrayBlock(blockExpr, parent, from, to);
                    parent.addChildExpression(arrBlock);
                }
            } else {
                MIVarListChildrenInfo childInfo = null;
                if (parent instanceof ArrayBlock) {
                    IGDBLiveDataService tmpService = getLiveService();
                    if (null != tmpService) {
                        // Passes from and to+1, e.g. 100 and 200 for block [100..199].
                        childInfo = tmpService.listVarChildren(parent.getGdbVarName(), ((ArrayBlock) parent).getFromIndex(),
                                ((ArrayBlock) parent).getToIndex() + 1);
                    }
                } else {
                    IGDBLiveDataService tmpService = getLiveService();
                    if (null != tmpService) {
                        // Non-block parents pass 0, 0 as the range.
                        childInfo = tmpService.listVarChildren(parent.getGdbVarName(), 0, 0);
                    }
                }

                if (childInfo != null) {
                    final MIVar[] miVars = childInfo.getMIVars();
                    final Expression[] expressions = new Expression[miVars.length];

                    // Each worker fills only its own slot, so children keep GDB's order despite
                    // running in parallel, and join waits for all of them before any is attached.
                    // The local array shadows the expressions field.
                    forkJoinPool.submit(() -> IntStream.range(0, miVars.length).parallel().forEach(ind -> {
                        MIVar miVar = miVars[ind];
                        Expression child = fetchMiVar(miVar, parent);
                        expressions[ind] = child;
                    })).join();

                    // Attached on this thread after the join, so addChildExpression is not called
                    // concurrently.
                    for (Expression childExpression : expressions) {
                        parent.addChildExpression(childExpression);
                    }
                }
            }

        } finally {
            gdbAccesslock.unlock();
        }
    }

    /**
     * Builds one child Expression from a GDB child variable. Under an ArrayExpression "arr" with
     * child exp "3", the name becomes "arr[3]". Under an ArrayBlock, the block's parent array text
     * is used, so block elements also read like "arr[103]". Other children use GDB's exp
     * unchanged.
     */
    private Expression fetchMiVar(MIVar miVar, Expression parent) {
        String name = "";
        if (parent instanceof ArrayExpression) {
            name = parent.getExpression() + "[" + miVar.getExp() + "]";
        } else if (parent instanceof ArrayBlock) {
            name = parent.getParent().getExpression() + "[" + miVar.getExp() + "]";
        } else {
            name = miVar.getExp();
        }
        String typeStr = miVar.getType();
        int typeId = checkType(typeStr);
        Expression childExpression = null;
        if (typeId == CLASS_ARRAY) {
            childExpression = new ArrayExpression(name, parent);
        } else {
            childExpression = new Expression(name, parent);
        }
        // Editability is queried only when a value came back; with no value the child shows an
        // empty string and keeps its default editable flag. Without a live service, value, path
        // and address stay unset, but type, variable name and child count are still filled in from
        // miVar.
        String val = null;
        IGDBLiveDataService tmpService = getLiveService();
        if (null != tmpService) {
            val = tmpService.evaluateVarExpression(miVar.getVarName());
            if (val != null) {
                childExpression.setValue(val);
                MIVarShowAttributesInfo varAttributes = tmpService.showVarAttributes(miVar.getVarName());
                boolean editable = false;
                if (varAttributes != null) {
                    editable = varAttributes.isEditable();
                }
                childExpression.setEditable(editable);
            } else {
                childExpression.setValue(EMPTY_STRING);
            }

            MIVarInfoPathExpressionInfo pathInfo = tmpService.infoVarPathExpression(miVar.getVarName());
            if (pathInfo != null) {
                childExpression.setGdbPathExpression(pathInfo.getFullExpression());

                resolveAddress(childExpression);
            } else {
                childExpression.setAddress(EMPTY_STRING);
            }
        }
        childExpression.setType(miVar.getType());
        childExpression.setGdbVarName(miVar.getVarName());
        childExpression.setNumChildren(miVar.getNumChild());
        return childExpression;
    }

    /**
     * On success, stores the address as lowercase hex with a 0x prefix, notifies listeners and
     * recurses into the children already fetched. When the lookup fails, the address is cleared
     * and the children are left untouched.
     */
    private void resolveAddress(Expression expr) {
        Long address = addressLookup(expr.getGdbPathExpression());
        if (address != null) {
            expr.setAddress("0x" + Long.toHexString(address));
            notifyExpressionUpdate(expr);
            for (Expression e : expr.getExpressions()) {
                resolveAddress(e);
            }
        } else {
            expr.setAddress(EMPTY_STRING);
        }
    }

    /**
     * Asks GDB for "(unsigned long)&expr". Long.decode accepts decimal, hex with 0x, 0X or #, and
     * octal with a leading 0, e.g. "0X1A" gives 26, which is later shown as "0x1a". Any other
     * reply, an empty reply or a missing service yields null.
     */
    private Long addressLookup(String expression) {
        IGDBLiveDataService tmpService = getLiveService();
        if (null != tmpService) {
            String address = tmpService.evaluateExpression("(unsigned long)&" + expression);
            if (address != null && !address.isEmpty()) {
                try {
                    return Long.decode(address);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Sequential variant of ParallelUpdate that does not take gdbAccesslock. The first call after
     * a reset only recreates variables; later calls update each in-context top-level expression
     * through updateVar. halted both re-resolves addresses and schedules a pristine reset for the
     * next pass.
     */
    synchronized public void update(boolean halted) {
        if (modelState == ModelState.RESET) {
            reevaluate();
            modelState = ModelState.READY;
        } else if (modelState == ModelState.READY) {
            ArrayList<Expression> inContextList = getInContext();
            if (clearRuntimeState) {
                // run through all expressions and clear runtime state
                doClearRuntimeState(inContextList);
                clearRuntimeState = false;
            }
            if (inContextList.size() > 0) {
                Iterator<Expression> it = inContextList.iterator();
                while (it.hasNext()) {
                    Expression expr = it.next();
                    MIVarUpdateInfo updateInfo = null;

                    IGDBLiveDataService tmpService = getLiveService();
                    if (null != tmpService) {
                        updateInfo = tmpService.updateVar(expr.getGdbVarName());
                        updateExpression(expr, updateInfo, halted);
                    }
                }
            }
            if (halted) {
                // clear runtime state for next run
                clearRuntimeState = true;
            }
        }
    }

    /**
     * The poll thread calls this with halted false, so polling neither re-resolves addresses nor
     * re-arms clearRuntimeState. The lambda calls only unsynchronized methods, so the pool workers
     * do not wait on the monitor and lock held here, while join keeps the caller waiting until all
     * of them finish.
     */
    synchronized public void ParallelUpdate(boolean halted) {
        gdbAccesslock.lock();
        try {
            if (modelState == ModelState.RESET) {
                reevaluate();
                modelState = ModelState.READY;
            } else if (modelState == ModelState.READY) {
                ArrayList<Expression> inContextList = getInContext();
                if (clearRuntimeState) {
                    // run through all expressions and clear runtime state
                    doClearRuntimeState(inContextList);
                    clearRuntimeState = false;
                }
                if (inContextList.size() > 0) {
                    forkJoinPool.submit(() -> inContextList.parallelStream().forEach((expr) -> {
                        MIVarUpdateInfo updateInfo = null;

                        IGDBLiveDataService tmpService = getLiveService();
                        if (null != tmpService) {
                            updateInfo = tmpService.updateVar(expr.getGdbVarName());
                            updateExpression(expr, updateInfo, halted);
                        }
                    })).join();
                }
                if (halted) {
                    // clear runtime state for next run
                    clearRuntimeState = true;
                }
            }
        } finally {
            gdbAccesslock.unlock();
        }
    }

    /**
     * Recursively marks the expressions and all their fetched descendants pristine and notifies
     * for each one, so afterwards only values GDB reports as changed lose the pristine flag.
     */
    private void doClearRuntimeState(List<Expression> expressions) {
        for (Expression expr : expressions) {
            expr.setPristine(true);
            notifyExpressionUpdate(expr);
            doClearRuntimeState(expr.getExpressions());
        }
    }

    /**
     * GDB reports changes by variable name; each is matched inside expr's subtree via
     * findExpression, and names not found there are skipped. Addresses are re-resolved only after
     * all values are set, and only when callers pass halted as true.
     */
    private void updateExpression(Expression expr, MIVarUpdateInfo updateInfo, boolean resolveAddress) {
        if (updateInfo != null) {
            // Walk through all MIVarChange objects and update the
            // expressions which correspond to the variables.
            for (MIVarChange change : updateInfo.getMIVarChanges()) {
                Expression changedExpr = expr.findExpression(change.getVarName());
                if (changedExpr != null) {
                    changedExpr.setValue(change.getValue());
                    changedExpr.setPristine(false);
                    notifyExpressionUpdate(changedExpr);
                }
            }
            if (resolveAddress) {
                // possible address changes due to scope: re-resolve address
                // after all respective expressions values have been updated.
                resolveAddress(expr);
            }
        }
    }

    /**
     * Stops the poll thread before persisting. The number format is always saved as the default,
     * i.e. "NUMBER_FORMAT=0", and GDB variables are not deleted here.
     */
    public void dispose() {
        pollThread.setPollThreadState(PollThread.POLLTHREAD_DISPOSED);
        ExpressionState.saveExpressions(expressions);
        ArrayList<String> params = new ArrayList<String>();
        params.add(PARAM_ID_NUMBER_FORMAT + EQUAL_SIGN + FORMAT_DEFAULT);
        ExpressionState.saveParams(params);
    }

    /**
     * Classifies a GDB type string. A bracketed count after at least one character means array
     * ("int [10]", and also "char *[4]", since arrays are checked first). Otherwise, any asterisk
     * after the first character means pointer ("char *"). Null or anything else is CLASS_OTHER.
     */
    public static int checkType(String type) {
        if (type == null) {
            return CLASS_OTHER;
        }
        Pattern arrayPattern = Pattern.compile(".+\\[\\d+\\]");

        if (arrayPattern.matcher(type).find()) {
            return CLASS_ARRAY;
        }

        Pattern ptrPattern = Pattern.compile(".+\\*+");
        if (ptrPattern.matcher(type).find()) {
            return CLASS_PTR;
        }
        return CLASS_OTHER;
    }

    private void notifyExpressionUpdate(Expression expr) {
        for (ILiveExpressionsListener listener : listeners) {
            listener.expressionUpdate(expr);
        }
    }

    /**
     * Only top-level entries are checked; children are updated through their parent's updateVar
     * result.
     */
    private ArrayList<Expression> getInContext() {
        ArrayList<Expression> inContextList = new ArrayList<>();
        Iterator<Expression> it = expressions.iterator();
        while (it.hasNext()) {
            Expression expr = it.next();
            if (expr.inContext()) {
                inContextList.add(expr);
            }
        }
        return inContextList;
    }

    /**
     * Creates a GDB variable object for the text and builds a parentless Expression from it. Array
     * types become ArrayExpression, the text itself is stored as the path expression used for
     * address lookup, and a non-default format is pushed to GDB. Returns null for null or empty
     * text, no live service, or a failed createVar.
     */
    private synchronized Expression evaluate(String expr) {
        if (null == expr) {
            return null;
        }
        if (expr.isEmpty()) {
            return null;
        }
        MIVarCreateInfo varInfo = null;

        IGDBLiveDataService tmpService = getLiveService();
        if (null != tmpService) {
            varInfo = tmpService.createVar(expr);

            if (varInfo != null) {
                String typeStr = varInfo.getType();
                int typeId = checkType(typeStr);
                Expression expression;
                if (typeId == LiveExpressions.CLASS_ARRAY) {
                    expression = new ArrayExpression(expr, null);
                    expression.setValue(varInfo.getValue());
                } else {
                    expression = new Expression(expr, null);
                    expression.setValue(varInfo.getValue());
                }
                expression.setType(varInfo.getType());
                expression.setGdbVarName(varInfo.getName());
                expression.setNumChildren(varInfo.getNumChildren());
                expression.setGdbPathExpression(expr);
                MIVarShowAttributesInfo varAttributes = tmpService.showVarAttributes(varInfo.getName());
                boolean editable = false;
                if (varAttributes != null) {
                    editable = varAttributes.isEditable();
                }
                expression.setEditable(editable);
                if (expression.getFormat() != LiveExpressions.FORMAT_DEFAULT) {
                    changeNumberFormat(expression);
                }

                resolveAddress(expression);
                return expression;
            }
        }
        return null;
    }

    /**
     * Returns the service only while it is set and registered; every caller treats null as a
     * reason to skip GDB work, so calls made with no live session do nothing on the GDB side.
     */
    private IGDBLiveDataService getLiveService(){
            if (null != liveService && liveService.isRegistered()){
                return liveService;
            }else{
                return null;
            }
    }
    /**
     * Applies the expression's current format to its GDB variable and stores the reformatted value
     * GDB returns. Nothing changes when no service is live or the call returns null.
     */
    synchronized public void changeNumberFormat(Expression expr) {
        String gdbFmt = getGdbFmt(expr.getFormat());
        MIVarSetFormatInfo formatInfo = null;

        IGDBLiveDataService tmpService = getLiveService();
        if (null != tmpService) {
            formatInfo = tmpService.setFormatVar(expr.getGdbVarName(), gdbFmt);
            if (formatInfo != null) {
                expr.setValue(formatInfo.getValue());
                notifyExpressionUpdate(expr);
            }
        }
    }
}
