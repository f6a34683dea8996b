/*
 * Keeps running statistics over double samples: first, last, minimum, maximum, sum and mean, both
 * as doubles and as values truncated to long, plus the elapsedRealtime of the first and of the
 * latest sample. Clear zeroes everything and marks the object invalid, Add folds in one sample,
 * and the Set methods replace the contents with a single sample or a copy of another accumulator.
 */
package com.belronia.types;

import android.os.SystemClock;

public class TAccum {
     public boolean valid;
     public long    cnt;     //count数
     public long    ifirst;  //long 开始值
     public long    ilast;   //最后一个值
     public long    imin;    //最小long
     public long    iavg;    //long average
     public long    imax;    //long的最大值
     public long    isum;    //long
     public double  ffirst;  //第一个double
     public double  flast;
     public double  fmin;    //最小的double
     public double  favg;    //double average
     public double  fmax;    //double最大
     public double  fsum;    //double sum
     public long    tfirst;  //开始time
     public long    tlast;   //结束time

	//constructor
	 public TAccum () { Clear(); }
//---------------------
// clear accumulations
//---------------------
     public void Clear(){
      this.valid  =  false;
      this.cnt    =      0;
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
      this.tfirst =      0;
      this.tlast  =      0;
     }
//---------------------
// add measurement
//---------------------
     public void Add(double value){
      long intValue;

        // The cast truncates toward zero, so 2.9 counts as 2 and -2.9 as -2 in the long
        // statistics.
        intValue    = (long)value;
      // The first sample seeds every statistic, so the zeros left by Clear never win a minimum or
      // maximum comparison.
      if(this.cnt == 0) {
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
            // The mean is updated from the previous one: a mean of 3.0 over two samples plus 6.0
            // gives (3.0*2+6.0)/3 = 4.0. The long mean is recomputed from isum and truncated, so
            // isum 7 over 3 samples gives 2.
            this.favg = (this.favg*this.cnt + value)/(this.cnt+1);
            this.iavg = (long)((double)this.isum/(this.cnt+1));
      }
      //---- remember last values - common part --
      this.flast = value;
      this.ilast = intValue;

      // tlast moves on every sample but tfirst only on the first, so tlast minus tfirst spans all
      // samples in milliseconds.
      this.tlast  = SystemClock.elapsedRealtime();
      this.cnt = this.cnt + 1;
      this.valid = true;
     }

	 public void Set(double value) {
		 // Leaves exactly one sample, with cnt 1 and valid true.
		 Clear();
		 Add(value);
	 }

	 public void Set(TAccum other) {
		 Clear();
		 this.valid   = other.valid;
		 this.cnt     = other.cnt;     //count数
		 this.ifirst  = other.ifirst;  //# long 开始值
		 this.ilast   = other.ilast;   //# 最后一个值
		 this.imin    = other.imin;    //# 最小long
		 this.iavg    = other.iavg;    //# long average
		 this.imax    = other.imax;    //# long的最大值
		 this.isum    = other.isum;    //# long

		 this.ffirst  = other.ffirst;  //# 第一个double
		 this.flast   = other.flast;
		 this.fmin    = other.fmin;    //# 最小的double
		 this.favg    = other.favg;    //# double average
		 this.fmax    = other.fmax;    //# double最大
		 this.fsum    = other.fsum;    //# double sum
		 this.tfirst  = other.tfirst;
		 this.tlast   = other.tlast;
	 }


}
