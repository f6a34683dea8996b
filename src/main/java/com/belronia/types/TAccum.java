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
     public void Add(double ZVal){
      long ZValint;

        ZValint    = (long)ZVal;
      if(this.cnt == 0) {
        this.ilast  =     0;
        this.flast  =   0.0;
        //---- set first values --
        this.ifirst = ZValint;
        this.imin  = ZValint;
        this.imax  = ZValint;
        this.isum  = ZValint;
        this.iavg  = ZValint;

         this.ffirst = ZVal;
         this.fmin   = ZVal;
         this.fmax   = ZVal;
         this.fsum   = ZVal;
         this.favg   = ZVal;

        this.tfirst  = SystemClock.elapsedRealtime();
      } else {
        //---- compute accumulations --
          if(this.fmin > ZVal) this.fmin    = ZVal;
          if(this.fmax < ZVal) this.fmax    = ZVal;
          if(this.imin > ZValint) this.imin = ZValint;
          if(this.imax < ZValint) this.imax = ZValint;

            this.fsum = this.fsum + ZVal;
            this.isum = this.isum + ZValint;
            this.favg = (this.favg*this.cnt + ZVal)/(this.cnt+1);
            this.iavg = (long)((double)this.isum/(this.cnt+1));
      }
      //---- remember last values - common part --
      this.flast = ZVal;
      this.ilast = ZValint;

      this.tlast  = SystemClock.elapsedRealtime();
      this.cnt = this.cnt + 1;
      this.valid = true;
     }

	 public void Set(double ZVal) {
		 Clear();
		 Add(ZVal);
	 }

	 public void Set(TAccum ZAccum) {
		 Clear();
		 this.valid   = ZAccum.valid;
		 this.cnt     = ZAccum.cnt;     //count数
		 this.ifirst  = ZAccum.ifirst;  //# long 开始值
		 this.ilast   = ZAccum.ilast;   //# 最后一个值
		 this.imin    = ZAccum.imin;    //# 最小long
		 this.iavg    = ZAccum.iavg;    //# long average
		 this.imax    = ZAccum.imax;    //# long的最大值
		 this.isum    = ZAccum.isum;    //# long

		 this.ffirst  = ZAccum.ffirst;  //# 第一个double
		 this.flast   = ZAccum.flast;
		 this.fmin    = ZAccum.fmin;    //# 最小的double
		 this.favg    = ZAccum.favg;    //# double average
		 this.fmax    = ZAccum.fmax;    //# double最大
		 this.fsum    = ZAccum.fsum;    //# double sum
		 this.tfirst  = ZAccum.tfirst;
		 this.tlast   = ZAccum.tlast;
	 }


}
