/*
 * Carries either a data value or an error Message, together with an integer result code. The
 * one-argument constructors choose the code: data gets RESULT_OK and an error gets RESULT_FAILED,
 * while the other constructors take any code. Validity depends only on whether the data is
 * non-null, not on the code.
 */
package core.lib.hack;

public class Result<ResultType> {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = -1;

	public Result(Message error, int resultCode) {
		mData         = null;
		mErrorMessage = error;
	    mResultCode   = resultCode;
	}

	public Result(ResultType data, int resultCode) {
		mData         = data;
		mErrorMessage = null;
        mResultCode   = resultCode;
	}

	public Result(ResultType data) {
	    this(data, RESULT_OK);
	}

	public Result(Message error) {
	    this(error, RESULT_FAILED);
	}

    public Result(String error, String description, int resultCode) {
        this(new Message(error, description), resultCode);
    }

    public Result(String error, String description) {
        this(new Message(error, description), RESULT_FAILED);
    }

	@Override
	public String toString() {
		// A data result built with null data falls into this branch and prints "Result Error:
		// null".
		if (isValid())  return "Result Data: " + mData;
		else            return "Result Error: " + mErrorMessage;
	}

	public ResultType getData() {
		return mData;
	}
	public Message getErrorMessage() {
		return mErrorMessage;
	}
	public int getResultCode() {
	    return mResultCode;
	}
	/**
	 * A code of RESULT_OK does not make a result valid; a result built with null data still
	 * returns false here.
	 */
	public boolean isValid() {
		return mData != null;
	}
	private ResultType    mData              = null;
	private Message       mErrorMessage      = null;
	private int           mResultCode        ;
}
