/*
 * Loads the saved game from the store on the first call to instance() and writes it back whole on
 * save(); both walk the fields in the same fixed order, so a field added to one must be added to
 * the other at the same place. A failure in either is logged and leaves the in-memory fields as
 * they stand.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.Util;

/**
 * The saved game, kept in one record of the RecordStore "save", with GameManager's settings and
 * full-game flag. A new game has no money and owns no car.
 */
public final class LevelConfig
{
	private static final String STORE = "save";
	private static LevelConfig instance;
	public int money;
	public byte currentCar;
	public byte unlockedLevel;
	public byte tutorialStep;
	public boolean tutorialDone;
	public boolean finalLevelShown;
	/** Per car: owned flag, then the levels (0..10) of its three upgrades. */
	public byte[][] carData = new byte[27][4];

	public static LevelConfig instance()
	{
		if (instance == null)
		{
			instance = new LevelConfig();
			instance.load();
		}
		return instance;
	}

	private void load()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// With no record yet, every field keeps its default.
			if (store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				money = in.readInt();
				currentCar = in.readByte();
				unlockedLevel = in.readByte();
				tutorialStep = in.readByte();
				tutorialDone = in.readBoolean();
				finalLevelShown = in.readBoolean();
				for (int i = 0; i < carData.length; i++)
					in.readFully(carData[i]);
				in.readFully(GameManager.get().configValues);
				GameManager.get().screenState = in.readByte();
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			Util.logError(e, "load");
		}
	}

	public void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(money);
			out.writeByte(currentCar);
			out.writeByte(unlockedLevel);
			out.writeByte(tutorialStep);
			out.writeBoolean(tutorialDone);
			out.writeBoolean(finalLevelShown);
			// The record is 120 bytes: money 4, three bytes, two booleans, 27 cars of 4 bytes, 2
			// settings and the full-game byte.
			for (int i = 0; i < carData.length; i++)
				out.write(carData[i]);
			out.write(GameManager.get().configValues);
			out.writeByte(GameManager.get().screenState);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// The first save adds the record; later saves overwrite record 1.
			if (store.getNumRecords() > 0)
				store.setRecord(1, record, 0, record.length);
			else
				store.addRecord(record, 0, record.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			Util.logError(e, "save");
		}
	}

	public void addMoney(int amount)
	{
		// Only changes memory; a save() must follow for it to last.
		money += amount;
	}

	/** The sum of the car's three upgrade levels. */
	public int getUpgradeLevel(int car)
	{
		// Levels 3, 2 and 5 give 10.
		return carData[car][1] + carData[car][2] + carData[car][3];
	}
}
