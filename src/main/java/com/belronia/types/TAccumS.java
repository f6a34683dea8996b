/*
 * Keeps the same running statistics as TAccum but also accepts int, short and String samples.
 * Numeric samples update the statistics and fcnt, which alone decides first-sample seeding and
 * divides the means; int and short samples also raise icnt. String samples only replace slast,
 * move tlast and raise scnt. cnt counts every kind of sample and valid turns true on any Add.
 * Clear zeroes counts and statistics and empties slast, leaving tfirst and tlast until the next
 * Add.
 */
package com.belronia.types;

import android.os.SystemClock;

public class TAccumS {
     public boolean valid;
     public long    cnt;     //count数
     public long    icnt;    //count for int cnt
     public long    fcnt;    //count for float cnt
     public long    scnt;    //count for String cnt
     public long    ifirst;  //# long 开始值
     public long    ilast;   //# 最后一个值
     public long    imin;    //# long的最小值
     public long    iavg;    //# long的平均
     public long    imax;    //# long的最大值
     public long    isum;    //# long的和
     public double  ffirst;  //# 第一个double
     public double  flast;
     public double  fmin;    //# double的最小值
     public double  favg;    //# double的平均
     public double  fmax;    //# double的最大值
     public double  fsum;    //# double的和
     public long    tfirst;  //# 开始time
     public long    tlast;   //# 结束time
     public String  slast = "";    //# string byte情况

	//constructor
	 public TAccumS () { Clear(); }
//---------------------
// clear accumulations
//---------------------
     public void Clear(){
      this.valid  =  false;
      this.cnt    =      0;
      this.icnt   =      0;
      this.fcnt   =      0;
      this.scnt   =      0;
      this.ifirst =      0;
      this.ilast  =      0;
      this.imin   =      0;
      this.iavg   =      0;
      this.imax   =      0;
      this.isum   =      0;
      this.ffirst =      0;
      this.flast  =      0;
      this.fmin   =      0;
      this.favg   =      0;
      this.fmax   =      0;
      this.fsum   =      0;
      this.slast  =     "";
     }
//---------------------
// add measurement
//---------------------
     public void Add(double value){
      long intValue;

        intValue    = (long)value;
      // Keyed on fcnt rather than cnt, so strings added earlier still let the first number seed
      // the statistics.
      if(this.fcnt == 0) {	// the first number, whatever strings came before
        this.ilast  =     0;
        this.flast  =   0.0;
        //---- set first values --
        this.ifirst = intValue;
        this.imin  = intValue;
        this.imax  = intValue;
        this.isum  = intValue;
        this.iavg  = intValue;

         this.ffirst = value;
         this.fmin   = value;
         this.fmax   = value;
         this.fsum   = value;
         this.favg   = value;

        this.tfirst  = SystemClock.elapsedRealtime();
      } else {
        //---- compute accumulations --
          if(this.fmin > value) this.fmin    = value;
          if(this.fmax < value) this.fmax    = value;
          if(this.imin > intValue) this.imin = intValue;
          if(this.imax < intValue) this.imax = intValue;

            this.fsum = this.fsum + value;
            this.isum = this.isum + intValue;
            // Means divide by the numeric count: after one string and the numbers 2 and 4, cnt is
            // 3 but fcnt is 2, so favg is (2.0*1+4)/2 = 3.0.
            this.favg = (this.favg*this.fcnt + value)/(this.fcnt+1);
            this.iavg = (long)((double)this.isum/(this.fcnt+1));
      }
      //---- remember last values - common part --
      this.flast = value;
      this.ilast = intValue;

      this.tlast  = SystemClock.elapsedRealtime();
      this.cnt = this.cnt + 1;
      // fcnt is raised only after the statistics, so the means above use the count from before
      // this sample.
      this.fcnt = this.fcnt + 1;
      this.valid = true;
     }

	 /**
	  * Leaves one numeric sample, with icnt and scnt at zero.
	  */
	 public void Set(double value) {
		 Clear();
		 Add(value);
	 }

	 public void Add(int value) {
		 // Goes through the double path first, so each int or short sample raises cnt, fcnt and
		 // icnt.
		 Add((double)value);
		 this.icnt = this.icnt + 1;
	 }

	 public void Add(short value) {
		 Add((double)value);
		 this.icnt = this.icnt + 1;
	 }

	 /**
	  * Numeric statistics and tfirst are untouched, and slast holds only the latest string.
	  */
	 public void Add(String value) {
		 this.slast = value;

		 this.tlast  = SystemClock.elapsedRealtime();
		 this.cnt = this.cnt + 1;
		 this.scnt = this.scnt + 1;
		 this.valid = true;
	 }

}
