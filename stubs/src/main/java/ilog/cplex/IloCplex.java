// Replacement of the CPLEX API on OR-Tools: a small stand-in for the called members of
// ilog.cplex.IloCplex. The model is kept in Java and handed on to Google OR-Tools' MPSolver (SCIP
// for MIPs, GLOP for LPs) at every solve; the solution is read back from it.
package ilog.cplex;

import com.google.ortools.Loader;
import com.google.ortools.linearsolver.MPSolver;
import com.google.ortools.linearsolver.MPSolverParameters;

import ilog.concert.IloAddable;
import ilog.concert.IloConstraint;
import ilog.concert.IloException;
import ilog.concert.IloLinearNumExpr;
import ilog.concert.IloNumExpr;
import ilog.concert.IloNumVar;
import ilog.concert.IloNumVarType;
import ilog.concert.IloOr;
import ilog.concert.IloRange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Modelling and solving object. Variables, linear expressions and constraints are built here;
 * min, max and piecewiseLinear are linearised into extra variables and constraints when they are
 * created, ifThen and or when the model is handed to the solver (see {@link CpxTranslation}).
 * Numbers of magnitude >= 1e20 (Double.MAX_VALUE included) count as infinite.
 */
public class IloCplex {

	private static boolean nativesLoaded;

	final List<CpxVar> vars = new ArrayList<>();
	final Set<IloConstraint> constraints = new LinkedHashSet<>();
	final Set<CpxVar> extractedVars = new LinkedHashSet<>();
	final Map<CpxVar, Double> mipStart = new LinkedHashMap<>();
	LinearForm objective;
	private final Map<Object, Object> params = new HashMap<>();

	private OutputStream out = System.out;
	private OutputStream warning = System.err;
	private final List<MIPInfoCallback> callbacks = new ArrayList<>();
	private final List<Aborter> aborters = new ArrayList<>();
	private final Object runLock = new Object();
	private MPSolver running;
	private boolean ended;

	private double[] values;
	private Status status = Status.Unknown;
	private CplexStatus cplexStatus = CplexStatus.Unknown;
	private double objValue = Double.NaN;
	private double mipGap = Double.NaN;
	private boolean relaxedSolution;
	private final List<double[]> pool = new ArrayList<>();
	/** Number of min/max/piecewise linearisations that had to use the default big-M. */
	private int defaultBigMs;

	public IloCplex() throws IloException {
		loadNatives();
	}

	private static synchronized void loadNatives() throws IloException {
		if (!nativesLoaded) {
			try {
				Loader.loadNativeLibraries();
			} catch (RuntimeException | LinkageError e) {
				final IloException ex = new IloException("OR-Tools native libraries could not be loaded: " + e.getMessage());
				ex.initCause(e);
				throw ex;
			}
			nativesLoaded = true;
		}
	}

	// ------------------------------------------------------------------ variables

	private CpxVar newVar(CpxVar.Kind kind, double lb, double ub, String name) throws IloException {
		checkAlive();
		final CpxVar v = new CpxVar(this, vars.size(), kind, LinearForm.bound(lb), LinearForm.bound(ub), name);
		vars.add(v);
		return v;
	}

	public IloNumVar numVar(double lb, double ub) throws IloException {
		return newVar(CpxVar.Kind.FLOAT, lb, ub, null);
	}

	public IloNumVar numVar(double lb, double ub, String name) throws IloException {
		return newVar(CpxVar.Kind.FLOAT, lb, ub, name);
	}

	/** Integer variable; Integer.MIN_VALUE and Integer.MAX_VALUE stand for -inf and +inf. */
	public IloNumVar intVar(int lb, int ub) throws IloException {
		return newVar(CpxVar.Kind.INT, lb == Integer.MIN_VALUE ? Double.NEGATIVE_INFINITY : lb,
				ub == Integer.MAX_VALUE ? Double.POSITIVE_INFINITY : ub, null);
	}

	public IloNumVar boolVar() throws IloException {
		return newVar(CpxVar.Kind.BOOL, 0, 1, null);
	}

	public IloNumVar boolVar(String name) throws IloException {
		return newVar(CpxVar.Kind.BOOL, 0, 1, name);
	}

	/** Variable that is 0 or lies in [lb, ub]; only continuous (Float) ones are supported. */
	public IloNumVar semiContVar(double lb, double ub, IloNumVarType type) throws IloException {
		if (type != IloNumVarType.Float) {
			throw new IloException("Only Float semi-continuous variables are supported, not " + type);
		}
		if (lb < 0) {
			throw new IloException("Semi-continuous variable needs a lower bound >= 0, got " + lb);
		}
		return newVar(CpxVar.Kind.SEMI_CONT, lb, ub, null);
	}

	// ------------------------------------------------------------------ expressions

	CpxExpr expr(IloNumExpr e) throws IloException {
		if (e instanceof CpxExpr c && c.owner == this) {
			return c;
		}
		throw new IloException("Expression " + e + " was not created by this IloCplex");
	}

	private CpxLinear linear(double constant, double c1, IloNumExpr e1, double c2, IloNumExpr e2) throws IloException {
		checkAlive();
		final CpxLinear l = new CpxLinear(this, 2);
		l.constant = constant;
		if (e1 != null) {
			l.append(c1, expr(e1));
		}
		if (e2 != null) {
			l.append(c2, expr(e2));
		}
		return l;
	}

	/** Empty expression (value 0) to be extended with sum. */
	public IloNumExpr numExpr() throws IloException {
		return linear(0, 0, null, 0, null);
	}

	/** Empty linear expression to be extended with addTerm. */
	public IloLinearNumExpr linearNumExpr() throws IloException {
		return linear(0, 0, null, 0, null);
	}

	public IloNumExpr constant(double value) throws IloException {
		return linear(value, 0, null, 0, null);
	}

	public IloNumExpr sum(IloNumExpr a, IloNumExpr b) throws IloException {
		return linear(0, 1, a, 1, b);
	}

	public IloNumExpr sum(IloNumExpr a, double c) throws IloException {
		return linear(c, 1, a, 0, null);
	}

	public IloNumExpr sum(double c, IloNumExpr a) throws IloException {
		return linear(c, 1, a, 0, null);
	}

	/** Sum of the array; also takes IloIntExpr[] arrays. */
	public IloNumExpr sum(IloNumExpr[] terms) throws IloException {
		checkAlive();
		final CpxLinear l = new CpxLinear(this, terms.length);
		for (IloNumExpr t : terms) {
			l.append(1, expr(t));
		}
		return l;
	}

	public IloNumExpr diff(IloNumExpr a, IloNumExpr b) throws IloException {
		return linear(0, 1, a, -1, b);
	}

	public IloNumExpr diff(IloNumExpr a, double c) throws IloException {
		return linear(-c, 1, a, 0, null);
	}

	public IloNumExpr diff(double c, IloNumExpr a) throws IloException {
		return linear(c, -1, a, 0, null);
	}

	public IloNumExpr prod(double c, IloNumExpr a) throws IloException {
		return linear(0, c, a, 0, null);
	}

	public IloNumExpr prod(IloNumExpr a, double c) throws IloException {
		return linear(0, c, a, 0, null);
	}

	/**
	 * Minimum of the expressions, as a new variable z: z <= e_i for all i, and z >= e_i - M(1 -
	 * b_i) with binaries b_i summing to 1 (M from the bounds of the expressions).
	 */
	public IloNumExpr min(IloNumExpr[] terms) throws IloException {
		return extremum(terms, true);
	}

	/** Maximum of the expressions, linearised like {@link #min}. */
	public IloNumExpr max(IloNumExpr[] terms) throws IloException {
		return extremum(terms, false);
	}

	private IloNumExpr extremum(IloNumExpr[] terms, boolean min) throws IloException {
		if (terms.length == 0) {
			throw new IloException((min ? "min" : "max") + " of no expressions");
		}
		final LinearForm[] forms = new LinearForm[terms.length];
		double lowest = Double.POSITIVE_INFINITY;
		double highest = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < terms.length; i++) {
			forms[i] = expr(terms[i]).flatten();
			final double[] r = forms[i].range();
			lowest = Math.min(lowest, r[0]);
			highest = Math.max(highest, r[1]);
		}
		final CpxVar z = newVar(CpxVar.Kind.FLOAT, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, null);
		if (terms.length == 1) {
			addInternal(z, forms[0], 0, 0);
			return z;
		}
		final LinearForm choice = new LinearForm();
		for (int i = 0; i < terms.length; i++) {
			// The binaries and linking rows go into the model at once, so after a call to min or
			// max the model counts as a MIP and is solved with SCIP even if the returned
			// expression is never used; CPLEX adds nothing for a min or max until the expression
			// is used.
			final CpxVar b = newVar(CpxVar.Kind.BOOL, 0, 1, null);
			choice.add(b, 1);
			final double[] r = forms[i].range();
			// z - e_i <= 0 (min) / >= 0 (max); the chosen member is attained
			final double m = bigM(min ? r[1] - lowest : highest - r[0]);
			final LinearForm attained = new LinearForm();
			attained.add(b, min ? -m : m);
			if (min) {
				addInternal(z, forms[i], Double.NEGATIVE_INFINITY, 0);
				// z - e_i - M b_i >= -M
				addInternal(z, forms[i], attained, -m, Double.POSITIVE_INFINITY);
			} else {
				addInternal(z, forms[i], 0, Double.POSITIVE_INFINITY);
				// z - e_i + M b_i <= M
				addInternal(z, forms[i], attained, Double.NEGATIVE_INFINITY, m);
			}
		}
		constraints.add(new CpxRange(this, 1, choice, 1));
		return z;
	}

	private double bigM(double needed) {
		if (Double.isInfinite(needed) || Double.isNaN(needed) || needed >= LinearForm.INFINITY_THRESHOLD) {
			defaultBigMs++;
			return CpxTranslation.DEFAULT_BIG_M;
		}
		return Math.max(needed, 0);
	}

	/** Adds lb <= z - e <= ub to the model. */
	private void addInternal(CpxVar z, LinearForm e, double lb, double ub) {
		addInternal(z, e, new LinearForm(), lb, ub);
	}

	/** Adds lb <= z - e + extra <= ub to the model. */
	private void addInternal(CpxVar z, LinearForm e, LinearForm extra, double lb, double ub) {
		final LinearForm f = new LinearForm();
		f.add(z, 1);
		for (Map.Entry<CpxVar, Double> t : e.terms.entrySet()) {
			f.add(t.getKey(), -t.getValue());
		}
		for (Map.Entry<CpxVar, Double> t : extra.terms.entrySet()) {
			f.add(t.getKey(), t.getValue());
		}
		f.constant = -e.constant + extra.constant;
		constraints.add(new CpxRange(this, lb, f, ub));
	}

	/**
	 * Piecewise-linear function of x through (points[i], values[i]), with the given slopes before
	 * the first and after the last point; a point given twice makes a jump. Returned as a new
	 * variable y tied to x by a segment choice: one binary per segment, x split into per-segment
	 * parts that lie in their segment when it is chosen and are 0 otherwise. At a jump point both
	 * adjacent values are allowed.
	 */
	public IloNumExpr piecewiseLinear(IloNumExpr x, double firstSlope, double[] points, double[] values, double lastSlope)
			throws IloException {
		if (points.length == 0 || points.length != values.length) {
			throw new IloException("piecewiseLinear needs as many values as points, and at least one");
		}
		final LinearForm xf = expr(x).flatten();
		final double[] xr = xf.range();
		final int n = points.length;
		// segment k: [from, to], anchored at (anchorX, anchorY) with slope
		final List<double[]> segments = new ArrayList<>();
		// The outer segments stop M beyond the first and last points, so x is confined to [lowEnd,
		// highEnd]: for an x with no lower bound and points[0] = 0 that is x >= -1e9, whereas a
		// CPLEX piecewise-linear function extends without limit. With a finite bound such as x >=
		// -5 and points[0] = 0, bigM gives 5, lowEnd is -5 and nothing is cut off.
		final double lowEnd = points[0] - bigM(points[0] - xr[0]);
		final double highEnd = points[n - 1] + bigM(xr[1] - points[n - 1]);
		segments.add(new double[] { lowEnd, points[0], points[0], values[0], firstSlope });
		for (int i = 0; i + 1 < n; i++) {
			if (points[i + 1] < points[i]) {
				throw new IloException("piecewiseLinear points must be sorted");
			}
			if (points[i + 1] > points[i]) {
				final double slope = (values[i + 1] - values[i]) / (points[i + 1] - points[i]);
				segments.add(new double[] { points[i], points[i + 1], points[i], values[i], slope });
			}
		}
		segments.add(new double[] { points[n - 1], highEnd, points[n - 1], values[n - 1], lastSlope });

		final CpxVar y = newVar(CpxVar.Kind.FLOAT, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, null);
		final LinearForm choice = new LinearForm();
		final LinearForm split = new LinearForm();
		final LinearForm value = new LinearForm();
		split.add(y, 0);
		value.add(y, 1);
		for (double[] s : segments) {
			final CpxVar on = newVar(CpxVar.Kind.BOOL, 0, 1, null);
			final CpxVar part = newVar(CpxVar.Kind.FLOAT, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, null);
			choice.add(on, 1);
			split.add(part, 1);
			// from * on <= part <= to * on
			final LinearForm low = new LinearForm();
			low.add(part, 1);
			low.add(on, -s[0]);
			constraints.add(new CpxRange(this, 0, low, Double.POSITIVE_INFINITY));
			final LinearForm high = new LinearForm();
			high.add(part, 1);
			high.add(on, -s[1]);
			constraints.add(new CpxRange(this, Double.NEGATIVE_INFINITY, high, 0));
			// y = sum (anchorY - slope * anchorX) * on + slope * part
			value.add(on, -(s[3] - s[4] * s[2]));
			value.add(part, -s[4]);
		}
		constraints.add(new CpxRange(this, 1, choice, 1));
		// x = sum of the parts
		final LinearForm xSplit = new LinearForm();
		for (Map.Entry<CpxVar, Double> t : xf.terms.entrySet()) {
			xSplit.add(t.getKey(), t.getValue());
		}
		for (Map.Entry<CpxVar, Double> t : split.terms.entrySet()) {
			xSplit.add(t.getKey(), -t.getValue());
		}
		constraints.add(new CpxRange(this, -xf.constant, xSplit, -xf.constant));
		constraints.add(new CpxRange(this, 0, value, 0));
		return y;
	}

	// ------------------------------------------------------------------ constraints

	public IloRange range(double lb, IloNumExpr e, double ub) throws IloException {
		checkAlive();
		return new CpxRange(this, lb, expr(e).flatten(), ub);
	}

	public IloRange eq(IloNumExpr e, double value) throws IloException {
		return range(value, e, value);
	}

	public IloRange addLe(IloNumExpr e, double ub) throws IloException {
		return (IloRange) add(range(Double.NEGATIVE_INFINITY, e, ub));
	}

	public IloRange addLe(IloNumExpr a, IloNumExpr b) throws IloException {
		return addLe(diff(a, b), 0);
	}

	public IloRange addGe(IloNumExpr e, double lb) throws IloException {
		return (IloRange) add(range(lb, e, Double.POSITIVE_INFINITY));
	}

	public IloRange addGe(IloNumExpr a, IloNumExpr b) throws IloException {
		return addGe(diff(a, b), 0);
	}

	public IloRange addEq(IloNumExpr e, double value) throws IloException {
		return (IloRange) add(range(value, e, value));
	}

	public IloRange addEq(double value, IloNumExpr e) throws IloException {
		return addEq(e, value);
	}

	public IloRange addEq(IloNumExpr a, IloNumExpr b) throws IloException {
		return addEq(diff(a, b), 0);
	}

	/** Implication between two linear constraints; part of the model only once added. */
	public IloConstraint ifThen(IloConstraint condition, IloConstraint consequence) throws IloException {
		checkAlive();
		// CPLEX's ifThen also takes logical constraints such as another ifThen or an or; here both
		// sides must be ranges created by this model, and anything else is rejected.
		if (!(condition instanceof CpxRange c) || c.owner != this || !(consequence instanceof CpxRange t) || t.owner != this) {
			throw new IloException("ifThen supports linear constraints of this model only");
		}
		return new CpxIfThen(this, c, t);
	}

	/** Disjunction of linear constraints; part of the model only once added. */
	public IloOr or(IloConstraint[] members) throws IloException {
		checkAlive();
		if (members.length == 0) {
			throw new IloException("or of no constraints");
		}
		final CpxRange[] ranges = new CpxRange[members.length];
		for (int i = 0; i < members.length; i++) {
			// Members must be ranges of this model; CPLEX's or also takes nested logical
			// constraints.
			if (!(members[i] instanceof CpxRange r) || r.owner != this) {
				throw new IloException("or supports linear constraints of this model only");
			}
			ranges[i] = r;
		}
		return new CpxOr(this, ranges);
	}

	/** Sets the expression to minimise (replacing an earlier objective). */
	public void addMinimize(IloNumExpr e) throws IloException {
		checkAlive();
		objective = expr(e).flatten();
	}

	/**
	 * Adds a constraint, or extracts a variable (an expression from piecewiseLinear, min or max is
	 * such a variable, already tied to the model). Returns its argument.
	 */
	public IloAddable add(IloAddable object) throws IloException {
		checkAlive();
		if (object instanceof CpxVar v && v.owner == this) {
			extractedVars.add(v);
		} else if (object instanceof CpxConstraint c && c.owner == this) {
			constraints.add(c);
		} else {
			throw new IloException("Object " + object + " was not created by this IloCplex");
		}
		return object;
	}

	// ------------------------------------------------------------------ solving

	/** True when the model has integer, boolean or semi-continuous variables or logical constraints. */
	public boolean isMIP() throws IloException {
		checkAlive();
		for (CpxVar v : vars) {
			if (v.isDiscrete()) {
				return true;
			}
		}
		for (IloConstraint c : constraints) {
			if (!(c instanceof CpxRange)) {
				return true;
			}
		}
		return false;
	}

	public boolean solve() throws IloException {
		return run(new CpxTranslation.Options(), false);
	}

	/** Solves and keeps the solutions in the pool; OR-Tools reports only the best one. */
	public boolean populate() throws IloException {
		// getSolnPoolNsolns is therefore at most 1 after populate, and SolnPoolGap and
		// SolnPoolReplace have no effect, whereas CPLEX's populate usually collects several
		// solutions.
		return solve();
	}

	/** Fixes every discrete decision at the current solution and solves the remaining LP. */
	public boolean solveFixed() throws IloException {
		if (values == null || relaxedSolution) {
			throw new IloException("solveFixed needs a solution of the model");
		}
		return solveFixedAt(values);
	}

	/** Fixes every discrete decision at pool solution n and solves the remaining LP. */
	public boolean solveFixed(int n) throws IloException {
		return solveFixedAt(poolSolution(n));
	}

	/**
	 * When the fixed LP cannot be solved (it can only fail numerically, the fixed decisions being
	 * those of a solution), the solution it started from stays current and false is returned.
	 */
	private boolean solveFixedAt(double[] at) throws IloException {
		final CpxTranslation.Options o = new CpxTranslation.Options();
		o.fixedAt = at.clone();
		final List<double[]> keep = new ArrayList<>(pool);
		final double[] keptValues = values;
		final double keptObj = objValue;
		final double keptGap = mipGap;
		final Status keptStatus = status;
		final CplexStatus keptCplexStatus = cplexStatus;
		final boolean ok = run(o, false);
		// the pool keeps the MIP solutions
		pool.clear();
		pool.addAll(keep);
		if (ok) {
			mipGap = keptGap;
		} else if (keptValues != null) {
			print(warning, "Fixed LP not solved (" + status + "); the solution it started from stays current");
			values = at == keptValues ? keptValues : at.clone();
			objValue = objective == null ? 0 : objective.evaluate(values);
			status = at == keptValues ? keptStatus : Status.Feasible;
			cplexStatus = keptCplexStatus;
			mipGap = keptGap;
		}
		return ok;
	}

	private boolean run(CpxTranslation.Options options, boolean relaxed) throws IloException {
		checkAlive();
		values = null;
		objValue = Double.NaN;
		mipGap = Double.NaN;
		relaxedSolution = relaxed;
		pool.clear();
		final long start = System.nanoTime();
		final CpxTranslation t = new CpxTranslation(this, options);
		final MPSolverParameters p = new MPSolverParameters();
		try {
			applyParams(t, p);
			print(out, "OR-Tools " + (t.mip ? "SCIP" : "GLOP") + ": " + t.solver.numVariables() + " variables, "
					+ t.rowCount() + " constraints");
			if (t.defaultBigMs + defaultBigMs > 0) {
				print(warning, (t.defaultBigMs + defaultBigMs) + " logical, piecewise or semi-continuous parts have unbounded expressions;"
						+ " big-M " + CpxTranslation.DEFAULT_BIG_M + " is used for them");
			}
			MPSolver.ResultStatus rs = null;
			boolean started = false;
			synchronized (runLock) {
				if (!aborted()) {
					running = t.solver;
					started = true;
				}
			}
			if (started) {
				try {
					rs = t.solver.solve(p);
				} finally {
					synchronized (runLock) {
						running = null;
					}
				}
			}
			readStatus(rs, t, relaxed);
			if (values != null) {
				objValue = relaxed ? t.violationCost() : (objective == null ? 0 : objective.evaluate(values));
				if (t.mip && !relaxed) {
					final double bound = t.solver.objective().bestBound();
					mipGap = Math.abs(bound - objValue) / (1e-10 + Math.abs(objValue));
				} else {
					mipGap = 0;
				}
				final int capacity = (Integer) params.getOrDefault(IntParam.SolnPoolCapacity, Integer.MAX_VALUE);
				if (!relaxed && options.fixedAt == null && capacity > 0) {
					pool.add(values.clone());
				}
			}
			print(out, "Status: " + status + " (" + cplexStatus + ")" + (values != null ? ", objective " + objValue : "")
					+ ", " + (System.nanoTime() - start) / 1_000_000 + " ms");
			if (values != null && t.mip && !relaxed) {
				final double now = System.nanoTime() / 1e9;
				for (MIPInfoCallback cb : callbacks) {
					cb.invoke(objValue, mipGap, start / 1e9, now);
				}
			}
			return status == Status.Optimal || status == Status.Feasible;
		} finally {
			p.delete();
			t.solver.delete();
		}
	}

	private void readStatus(MPSolver.ResultStatus rs, CpxTranslation t, boolean relaxed) {
		final boolean stopped = aborted();
		if (rs == null) {
			status = Status.Unknown;
			cplexStatus = CplexStatus.AbortUser;
			return;
		}
		switch (rs) {
			case OPTIMAL -> {
				status = Status.Optimal;
				cplexStatus = relaxed ? CplexStatus.OptimalRelaxedSum : CplexStatus.Optimal;
			}
			case FEASIBLE -> {
				status = Status.Feasible;
				// A FEASIBLE result reads as AbortTimeLim whenever no aborter fired, even when
				// SCIP stopped at the NodeLim or IntSolLim set in applyParams; CPLEX reports node
				// and solution limits with statuses of their own.
				cplexStatus = relaxed ? CplexStatus.FeasibleRelaxedSum
						: stopped ? CplexStatus.AbortUser : CplexStatus.AbortTimeLim;
			}
			case INFEASIBLE -> {
				status = Status.Infeasible;
				cplexStatus = CplexStatus.Infeasible;
			}
			case UNBOUNDED -> {
				status = Status.Unbounded;
				cplexStatus = CplexStatus.Unbounded;
			}
			case NOT_SOLVED -> {
				status = Status.Unknown;
				cplexStatus = stopped ? CplexStatus.AbortUser : CplexStatus.AbortTimeLim;
			}
			default -> {
				status = Status.Error;
				cplexStatus = CplexStatus.Error;
			}
		}
		if (status == Status.Optimal || status == Status.Feasible) {
			values = t.values();
		}
	}

	private boolean aborted() {
		for (Aborter a : aborters) {
			if (a.isAborted()) {
				return true;
			}
		}
		return false;
	}

	/** Stops a running solve (called by an Aborter). */
	void interruptRunning() {
		synchronized (runLock) {
			if (running != null) {
				running.interruptSolve();
			}
		}
	}

	private void applyParams(CpxTranslation t, MPSolverParameters p) {
		// Only TiLim, Threads, PreInd, EpGap, NodeLim and IntSolLim reach OR-Tools, and a TiLim of
		// 1e9 seconds or more counts as no limit. EpInt, SolnPoolGap, SolnPoolReplace,
		// ParallelMode, NodeFileInd and WorkDir are stored by setParam but change nothing, whereas
		// CPLEX applies each of them.
		final double timeLimit = (Double) params.getOrDefault(DoubleParam.TiLim, 1e75);
		if (timeLimit < 1e9) {
			t.solver.setTimeLimit((long) Math.ceil(Math.max(0, timeLimit) * 1000));
		}
		final int threads = (Integer) params.getOrDefault(IntParam.Threads, 0);
		if (threads > 0) {
			t.solver.setNumThreads(threads);
		}
		if (params.containsKey(BooleanParam.PreInd)) {
			p.setIntegerParam(MPSolverParameters.IntegerParam.PRESOLVE, (Boolean) params.get(BooleanParam.PreInd)
					? MPSolverParameters.PresolveValues.PRESOLVE_ON.swigValue()
					: MPSolverParameters.PresolveValues.PRESOLVE_OFF.swigValue());
		}
		if (t.mip) {
			if (params.containsKey(DoubleParam.EpGap)) {
				p.setDoubleParam(MPSolverParameters.DoubleParam.RELATIVE_MIP_GAP, (Double) params.get(DoubleParam.EpGap));
			}
			final StringBuilder scip = new StringBuilder();
			if (params.containsKey(LongParam.NodeLim)) {
				scip.append("limits/nodes = ").append(params.get(LongParam.NodeLim)).append('\n');
			}
			if (params.containsKey(LongParam.IntSolLim)) {
				scip.append("limits/solutions = ").append(params.get(LongParam.IntSolLim)).append('\n');
			}
			if (scip.length() > 0) {
				t.solver.setSolverSpecificParametersAsString(scip.toString());
			}
		}
	}

	/** Hint for the next MIP solves; values of later starts replace earlier ones. */
	public int addMIPStart(IloNumVar[] startVars, double[] startValues) throws IloException {
		checkAlive();
		if (startVars.length != startValues.length) {
			throw new IloException("MIP start needs one value per variable");
		}
		for (int i = 0; i < startVars.length; i++) {
			if (startVars[i] != null) {
				mipStart.put((CpxVar) expr(startVars[i]), startValues[i]);
			}
		}
		// Returns the number of distinct variables that have a start value, not an index: two
		// calls on three different variables each give 3 and then 6. CPLEX returns the index of
		// the new MIP start (0, then 1) and keeps the starts apart.
		return mipStart.size();
	}

	// ------------------------------------------------------------------ results

	public Status getStatus() throws IloException {
		return status;
	}

	public CplexStatus getCplexStatus() throws IloException {
		return cplexStatus;
	}

	/** Objective value of the current solution; after feasOpt, the weighted sum of relaxations. */
	public double getObjValue() throws IloException {
		requireSolution();
		return objValue;
	}

	/** |best bound - objective| / (1e-10 + |objective|) of the last MIP solve. */
	public double getMIPRelativeGap() throws IloException {
		requireSolution();
		return mipGap;
	}

	public int getSolnPoolNsolns() throws IloException {
		return pool.size();
	}

	public double getValue(IloNumExpr e) throws IloException {
		requireSolution();
		return expr(e).flatten().evaluate(values);
	}

	/** Value in pool solution n; n = -1 means the current solution. */
	public double getValue(IloNumExpr e, int n) throws IloException {
		if (n == -1) {
			return getValue(e);
		}
		return expr(e).flatten().evaluate(poolSolution(n));
	}

	private double[] poolSolution(int n) throws IloException {
		if (n < 0 || n >= pool.size()) {
			throw new IloException("No solution " + n + " in the solution pool (" + pool.size() + " solutions)");
		}
		return pool.get(n);
	}

	private void requireSolution() throws IloException {
		checkAlive();
		if (values == null) {
			throw new IloException("No solution exists (status " + status + ")");
		}
	}

	// ------------------------------------------------------------------ infeasibility analysis

	private Map<IloConstraint, Double> penalties(IloConstraint[] cts, double[] prefs) throws IloException {
		if (cts.length != prefs.length) {
			throw new IloException("One preference per constraint is needed");
		}
		final Map<IloConstraint, Double> map = new HashMap<>();
		for (int i = 0; i < cts.length; i++) {
			// a larger preference makes relaxing cheaper; preferences <= 0 keep the constraint hard
			if (prefs[i] > 0 && constraints.contains(cts[i])) {
				map.put(cts[i], 1.0 / prefs[i]);
			}
		}
		return map;
	}

	/**
	 * Finds the least relaxation of the given constraints that makes the model feasible: each one
	 * gets violation variables, and their sum weighted by 1/preference is minimised. The relaxed
	 * solution becomes the current solution (getValue, getInfeasibilities); getObjValue gives the
	 * weighted relaxation. Returns whether a relaxed solution was found.
	 */
	public boolean feasOpt(IloConstraint[] cts, double[] prefs) throws IloException {
		final CpxTranslation.Options o = new CpxTranslation.Options();
		o.relaxed = penalties(cts, prefs);
		o.violationObjective = true;
		final boolean ok = run(o, true);
		if (ok) {
			int relaxedCount = 0;
			for (IloConstraint c : cts) {
				if (c instanceof CpxConstraint k && k.infeasibility(values) != 0) {
					relaxedCount++;
				}
			}
			print(out, "FeasOpt: " + relaxedCount + " of " + cts.length + " constraints relaxed, total " + objValue);
		}
		return ok;
	}

	/**
	 * Violation of each constraint by the current solution: value - lb (< 0) below the lower
	 * bound, value - ub (> 0) above the upper bound, 0 when it holds or was never added to the
	 * model (it then constrains nothing).
	 */
	public double[] getInfeasibilities(IloConstraint[] cts) throws IloException {
		requireSolution();
		final double[] result = new double[cts.length];
		for (int i = 0; i < cts.length; i++) {
			if (!(cts[i] instanceof CpxConstraint c) || c.owner != this) {
				throw new IloException("Constraint " + cts[i] + " was not created by this IloCplex");
			}
			result[i] = constraints.contains(c) ? c.infeasibility(values) : 0;
		}
		return result;
	}

	/**
	 * Looks for a minimal set of the given constraints that, with the other constraints of the
	 * model, is infeasible: an elastic filter (relax the candidates, make the ones that had to be
	 * relaxed hard, repeat until infeasible) followed by a deletion filter (drop each member whose
	 * removal keeps the model infeasible). The conflict is written to the output stream. Returns
	 * false when the model is feasible or no conflict could be proven. Keeps no solution.
	 */
	public boolean refineConflict(IloConstraint[] cts, double[] prefs) throws IloException {
		// The conflict is only printed: unlike CPLEX, where getConflict then gives each
		// constraint's status, no method here returns it. The preferences serve only as the
		// 1/preference relaxation weights of the elastic filter.
		final Map<IloConstraint, Double> candidates = penalties(cts, prefs);
		final Set<IloConstraint> hard = new LinkedHashSet<>();
		boolean proven = false;
		while (!aborted()) {
			final Map<IloConstraint, Double> relax = new HashMap<>(candidates);
			relax.keySet().removeAll(hard);
			final CpxTranslation.Options o = new CpxTranslation.Options();
			o.relaxed = relax;
			o.violationObjective = true;
			run(o, true);
			if (status == Status.Infeasible) {
				proven = true;
				break;
			}
			if (values == null) {
				break;
			}
			boolean added = false;
			for (IloConstraint c : relax.keySet()) {
				if (((CpxConstraint) c).infeasibility(values) != 0) {
					added |= hard.add(c);
				}
			}
			if (!added) {
				break;
			}
		}
		final List<IloConstraint> conflict = new ArrayList<>();
		if (proven) {
			// deletion filter over the hardened members; other candidates are left out
			final Set<IloConstraint> outside = new HashSet<>(candidates.keySet());
			outside.removeAll(hard);
			final List<IloConstraint> members = new ArrayList<>(hard);
			for (IloConstraint c : new ArrayList<>(members)) {
				if (aborted()) {
					break;
				}
				final CpxTranslation.Options o = new CpxTranslation.Options();
				o.excluded = new HashSet<>(outside);
				o.excluded.add(c);
				o.noObjective = true;
				run(o, true);
				if (status == Status.Infeasible) {
					outside.add(c);
					members.remove(c);
				}
			}
			conflict.addAll(members);
			print(out, "Conflict of " + conflict.size() + " constraints:");
			for (IloConstraint c : conflict) {
				print(out, "  " + c);
			}
		}
		values = null;
		status = proven ? Status.Infeasible : status;
		return proven;
	}

	// ------------------------------------------------------------------ export, output, parameters

	/** Writes the model as MPS (file name ending in .mps) or else in LP format. */
	public void exportModel(String fileName) throws IloException {
		checkAlive();
		final CpxTranslation t = new CpxTranslation(this, new CpxTranslation.Options());
		try {
			// The file holds the translated OR-Tools model: semi-continuous variables, ifThen and
			// or appear as auxiliary binaries and big-M rows named c0, c1 and so on, and variables
			// carry the solverName names, so it differs from the file CPLEX writes, which keeps a
			// semi-continuous section. Any extension other than .mps, .sav included, gives LP
			// text, while CPLEX picks the format by extension.
			final String text = fileName.toLowerCase().endsWith(".mps")
					? t.solver.exportModelAsMpsFormat(false, false)
					: t.solver.exportModelAsLpFormat(false);
			Files.writeString(Path.of(fileName), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			final IloException ex = new IloException("Could not write model to " + fileName + ": " + e.getMessage());
			ex.initCause(e);
			throw ex;
		} finally {
			t.solver.delete();
		}
	}

	/** Stream for the solver log; null switches it off. */
	public void setOut(OutputStream stream) throws IloException {
		out = stream;
	}

	/** Stream for warnings; null switches them off. */
	public void setWarning(OutputStream stream) throws IloException {
		warning = stream;
	}

	private void print(OutputStream stream, String line) throws IloException {
		// Only these summary lines reach the out and warning streams; the OR-Tools solver's own
		// log is never passed on, while CPLEX sends its whole log to the setOut stream.
		if (stream == null) {
			return;
		}
		try {
			stream.write((line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
			stream.flush();
		} catch (IOException e) {
			final IloException ex = new IloException("Could not write solver output: " + e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	/** Registers a callback called with the incumbent when a MIP solve has found one. */
	public void use(MIPInfoCallback callback) throws IloException {
		checkAlive();
		callbacks.add(callback);
	}

	/** Registers an aborter whose abort() stops the running and later solves until cleared. */
	public void use(Aborter aborter) throws IloException {
		checkAlive();
		aborters.add(aborter);
		aborter.users.add(this);
	}

	public void setParam(DoubleParam param, double value) throws IloException {
		params.put(param, value);
	}

	public void setParam(IntParam param, int value) throws IloException {
		params.put(param, value);
	}

	public void setParam(BooleanParam param, boolean value) throws IloException {
		params.put(param, value);
	}

	public void setParam(LongParam param, long value) throws IloException {
		params.put(param, value);
	}

	/** WorkDir is kept only: OR-Tools solves in memory. */
	public void setParam(StringParam param, String value) throws IloException {
		params.put(param, value);
	}

	/**
	 * Ends the model: a running solve is interrupted, the aborters are detached and every later
	 * call but end() throws. May be called more than once.
	 */
	public void end() {
		if (ended) {
			return;
		}
		ended = true;
		interruptRunning();
		for (Aborter a : aborters) {
			a.users.remove(this);
		}
	}

	private void checkAlive() throws IloException {
		if (ended) {
			throw new IloException("The IloCplex model has been ended");
		}
	}

	// ------------------------------------------------------------------ nested types

	/** Solution status. */
	public static final class Status {
		public static final Status Unknown = new Status("Unknown");
		public static final Status Feasible = new Status("Feasible");
		public static final Status Optimal = new Status("Optimal");
		public static final Status Infeasible = new Status("Infeasible");
		public static final Status Unbounded = new Status("Unbounded");
		public static final Status InfeasibleOrUnbounded = new Status("InfeasibleOrUnbounded");
		public static final Status Error = new Status("Error");

		private final String name;

		private Status(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Detailed solver status. */
	public static final class CplexStatus {
		public static final CplexStatus Unknown = new CplexStatus("Unknown");
		public static final CplexStatus Optimal = new CplexStatus("Optimal");
		public static final CplexStatus Infeasible = new CplexStatus("Infeasible");
		public static final CplexStatus Unbounded = new CplexStatus("Unbounded");
		public static final CplexStatus AbortTimeLim = new CplexStatus("AbortTimeLim");
		public static final CplexStatus AbortUser = new CplexStatus("AbortUser");
		public static final CplexStatus OptimalRelaxedSum = new CplexStatus("OptimalRelaxedSum");
		public static final CplexStatus FeasibleRelaxedSum = new CplexStatus("FeasibleRelaxedSum");
		public static final CplexStatus Error = new CplexStatus("Error");

		private final String name;

		private CplexStatus(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Stops solves of the models that use it, from any thread. */
	public static class Aborter {
		private volatile boolean aborted;
		final List<IloCplex> users = new CopyOnWriteArrayList<>();

		public void abort() {
			aborted = true;
			for (IloCplex c : users) {
				c.interruptRunning();
			}
		}

		public void clear() {
			aborted = false;
		}

		public boolean isAborted() {
			return aborted;
		}
	}

	/**
	 * Informational MIP callback. OR-Tools' Java solver has no callbacks, so main() is called once
	 * per MIP solve that found a solution, with that solution as the incumbent.
	 */
	public abstract static class MIPInfoCallback {
		private double incumbent;
		private double gap;
		private double startTime;
		private double time;

		protected abstract void main() throws IloException;

		void invoke(double incumbent, double gap, double startTime, double time) throws IloException {
			this.incumbent = incumbent;
			this.gap = gap;
			this.startTime = startTime;
			this.time = time;
			main();
		}

		protected double getIncumbentObjValue() throws IloException {
			return incumbent;
		}

		protected double getMIPRelativeGap() throws IloException {
			return gap;
		}

		/** Current time stamp in seconds. */
		protected double getCplexTime() throws IloException {
			return time;
		}

		/** Time stamp in seconds at which the solve started. */
		protected double getStartTime() throws IloException {
			return startTime;
		}
	}

	/** Values for IntParam.ParallelMode. */
	public static final class ParallelMode {
		public static final int Opportunistic = -1;
		public static final int Auto = 0;
		public static final int Deterministic = 1;

		private ParallelMode() {
		}
	}

	/** Parameters with a double value; TiLim (seconds) and EpGap are handed to OR-Tools. */
	public static final class DoubleParam {
		public static final DoubleParam TiLim = new DoubleParam("TiLim");
		public static final DoubleParam EpInt = new DoubleParam("EpInt");
		public static final DoubleParam EpGap = new DoubleParam("EpGap");
		public static final DoubleParam SolnPoolGap = new DoubleParam("SolnPoolGap");

		private final String name;

		private DoubleParam(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Parameters with an int value; Threads and SolnPoolCapacity are used. */
	public static final class IntParam {
		public static final IntParam Threads = new IntParam("Threads");
		public static final IntParam SolnPoolCapacity = new IntParam("SolnPoolCapacity");
		public static final IntParam SolnPoolReplace = new IntParam("SolnPoolReplace");
		public static final IntParam ParallelMode = new IntParam("ParallelMode");
		public static final IntParam NodeFileInd = new IntParam("NodeFileInd");

		private final String name;

		private IntParam(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Parameters with a boolean value; PreInd switches presolve. */
	public static final class BooleanParam {
		public static final BooleanParam PreInd = new BooleanParam("PreInd");

		private final String name;

		private BooleanParam(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Parameters with a long value: node and solution limits of SCIP. */
	public static final class LongParam {
		public static final LongParam NodeLim = new LongParam("NodeLim");
		public static final LongParam IntSolLim = new LongParam("IntSolLim");

		private final String name;

		private LongParam(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Parameters with a string value. */
	public static final class StringParam {
		public static final StringParam WorkDir = new StringParam("WorkDir");

		private final String name;

		private StringParam(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Parameters by their hierarchical names. */
	public static final class Param {
		public static final IntParam Threads = IntParam.Threads;
		public static final DoubleParam TimeLimit = DoubleParam.TiLim;
		public static final StringParam WorkDir = StringParam.WorkDir;

		private Param() {
		}

		public static final class MIP {
			private MIP() {
			}

			public static final class Tolerances {
				public static final DoubleParam Integrality = DoubleParam.EpInt;
				public static final DoubleParam MIPGap = DoubleParam.EpGap;

				private Tolerances() {
				}
			}

			public static final class Strategy {
				public static final IntParam File = IntParam.NodeFileInd;

				private Strategy() {
				}
			}
		}
	}
}
