package sengine.model;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

/** A pose: the position and orientation of each joint. */
public class Skeleton {

	final Vector3[] positions;
	final Quaternion[] orientations;

	Skeleton(int numJoints) {
		positions = new Vector3[numJoints];
		orientations = new Quaternion[numJoints];
		for (int i = 0; i < numJoints; i++) {
			positions[i] = new Vector3();
			orientations[i] = new Quaternion();
		}
	}

	Skeleton(Skeleton copy) {
		this(copy.positions.length);
		set(copy);
	}

	/** Copies the joints of a pose with the same number of joints. */
	void set(Skeleton pose) {
		for (int i = 0; i < positions.length; i++) {
			positions[i].set(pose.positions[i]);
			orientations[i].set(pose.orientations[i]);
		}
	}

	/** Gives joint index's position and orientation. */
	public void getJoint(int index, Vector3 pos, Quaternion quat) {
		pos.set(positions[index]);
		quat.set(orientations[index]);
	}
}
