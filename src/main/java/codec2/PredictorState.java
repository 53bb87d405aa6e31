package codec2;

/**
 * State of a backward-adaptive predictor for one spectral coefficient:
 * the last two stage values, their correlations and energies.
 */
public final class PredictorState {

	float value = 0.0f, prev = 0.0f, sum = 0.0f, diff = 0.0f, energy = 1.0f, energyPrev = 1.0f;

	public PredictorState() {
		reset();
	}

	/**
	 * Resets the state to its initial values.
	 */
	public final void reset() {
		value = 0.0f;
		prev = 0.0f;
		sum = 0.0f;
		diff = 0.0f;
		energy = 1.0f;
		energyPrev = 1.0f;
	}

}
