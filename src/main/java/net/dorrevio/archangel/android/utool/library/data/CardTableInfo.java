/*
 * A fixed grid of TableInfo cells, 15 by 4 unless sizes are given, indexed first by retsu and then
 * by gyo. Every cell is created up front, so getTableInfo returns a cell for any index in range
 * and throws ArrayIndexOutOfBoundsException outside it.
 */
package net.dorrevio.archangel.android.utool.library.data;

import android.graphics.Color;

public class CardTableInfo {

	private TableInfo[][] mTable;

	private int mRetsuCount = 15;
	private int mGyoCount = 4;

	public CardTableInfo (){
		mTable = createTable(mRetsuCount,mGyoCount);
	}
	public CardTableInfo (int retsu,int gyo){
		mRetsuCount = retsu;
		mGyoCount   = gyo;
		mTable = createTable(mRetsuCount,mGyoCount);
	}

	private TableInfo[][] createTable(int retsu,int gyo){
		TableInfo[][] info = new TableInfo[retsu][];
		for(int i = 0;i<retsu;i++){
			info[i] = new TableInfo[gyo];
			for(int j = 0; j<gyo; j++){
				info[i][j] = new TableInfo();
			}
		}
		return info;
	}

	public TableInfo getTableInfo(int retsu,int gyo){
		return mTable[retsu][gyo];
	}

	/**
	 * The fields are package-private and start out null or 0.
	 */
	public class TableInfo {
		int type;
		Color color;
		String data;
		String picturePath;
	}
}
