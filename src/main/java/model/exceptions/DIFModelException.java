package model.exceptions;

/**
 * A request that the model refuses, such as a detail that a user already has or lacks.
 */
public class DIFModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public DIFModelException(String message) {
		super(message);
	}
}
