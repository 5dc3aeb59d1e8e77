package com.norvatia.ml.anomalydetection.rpca;

import org.apache.commons.math3.linear.DefaultRealMatrixChangingVisitor;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Robust principal component analysis. Splits X into a low-rank part L, a sparse part S and the
 * error E = X - L - S by minimizing 1/2 ||X - L - S||^2 + lpenalty ||L||_* + spenalty ||S||_1:
 * singular-value soft-thresholding of X - S and element-wise soft-thresholding of X - L take
 * turns until the change of L and S is small.
 */
public class RPCA {

	private static final int MAX_ITERATIONS = 1000;

	// relative change of L and S, against the norm of X, at which the iteration stops
	private static final double TOLERANCE = 1e-7;

	private final RealMatrix lowRankMatrix;
	private final RealMatrix sparseMatrix;
	private final RealMatrix errorMatrix;

	public RPCA(double[][] X, double lpenalty, double spenalty) {
		RealMatrix x = MatrixUtils.createRealMatrix(X);
		// L and S start as zero matrices of X's shape.
		RealMatrix l = x.scalarMultiply(0);
		RealMatrix s = l.copy();
		// The floor of 1 keeps the limit at least 1e-7, so an all-zero X still stops on its first
		// pass.
		double limit = TOLERANCE * Math.max(x.getFrobeniusNorm(), 1);

		for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
			RealMatrix nextL = thresholdSingularValues(x.subtract(s), lpenalty);
			RealMatrix nextS = softThreshold(x.subtract(nextL), spenalty);
			// The change is measured against the previous iterate before it is replaced.
			double change = nextL.subtract(l).getFrobeniusNorm() + nextS.subtract(s).getFrobeniusNorm();
			l = nextL;
			s = nextS;
			// If 1000 passes end without converging, the last L and S are kept and no error is
			// raised.
			if (change <= limit) {
				break;
			}
		}

		lowRankMatrix = l;
		sparseMatrix = s;
		// E takes up whatever L and S leave, so X = L + S + E up to rounding.
		errorMatrix = x.subtract(l).subtract(s);
	}

	public RealMatrix getLowRankMatrix() {
		return lowRankMatrix;
	}

	public RealMatrix getSparseMatrix() {
		return sparseMatrix;
	}

	public RealMatrix getErrorMatrix() {
		return errorMatrix;
	}

	// shrinks every singular value by the penalty, dropping those below it
	private static RealMatrix thresholdSingularValues(RealMatrix matrix, double penalty) {
		SingularValueDecomposition svd = new SingularValueDecomposition(matrix);
		double[] singularValues = svd.getSingularValues();
		for (int i = 0; i < singularValues.length; i++) {
			// For example, singular values 5 and 2 with penalty 3 become 2 and 0.
			singularValues[i] = Math.max(singularValues[i] - penalty, 0);
		}
		return svd.getU().multiply(MatrixUtils.createRealDiagonalMatrix(singularValues)).multiply(svd.getVT());
	}

	// shrinks every entry toward zero by the penalty
	private static RealMatrix softThreshold(RealMatrix matrix, double penalty) {
		RealMatrix result = matrix.copy();
		result.walkInOptimizedOrder(new DefaultRealMatrixChangingVisitor() {
			@Override
			public double visit(int row, int column, double value) {
				// For example, with penalty 1 the entry 3 becomes 2 and -0.4 becomes 0.
				return Math.signum(value) * Math.max(Math.abs(value) - penalty, 0);
			}
		});
		return result;
	}
}
