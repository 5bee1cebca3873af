/*
 * A parcelable header with an ordered list of step strings; steps are appended after construction
 * with addStep.
 */
package trek.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Instruction implements Parcelable {

	public static Parcelable.Creator<Instruction> CREATOR = new Parcelable.Creator<Instruction>() {
		@Override
		public Instruction createFromParcel(Parcel parcel) {
			return new Instruction(parcel);
		}

		@Override
		public Instruction[] newArray(int length) {
			return new Instruction[length];
		}

	};

	private String mHeader = null;
	private ArrayList<String> mSteps = new ArrayList<String>();

	/**
	 * Reads in the same order that writeToParcel writes, header then steps; changing one order
	 * without the other misreads the parcel.
	 */
	public Instruction(Parcel parcel) {
		mHeader = parcel.readString();
		parcel.readStringList(mSteps);
	}

	public Instruction(String header) {
		mHeader = header;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mHeader);
		parcel.writeStringList(mSteps);
	}

	public void addStep(String string) {
		mSteps.add(string);
	}

	public String getHeader() {
		return mHeader;
	}

	/**
	 * Returns the list itself, so a caller's changes alter this instruction.
	 */
	public ArrayList<String> getSteps() {
		return mSteps;
	}

}
