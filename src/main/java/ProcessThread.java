/*
 * A thread that polls motors until each is within 8 of its end point, stuck, or no longer working.
 * It takes status from SerialHandle's Response list, or requests it when none is queued. It then
 * answers once through SockHandle with ERROR and the stuck ids, or with OK, and stops.
 */
import java.util.ArrayList;

import net.iharder.Base64;

public class ProcessThread extends Thread {
	private MannekeenDeemon Handle;
	private MannInstance MannHandle;
	private volatile boolean Exit;
	public boolean Running;
	private int Id;
	private SerialThread SerialHandle=null;
	private SocketThread SockHandle=null;
	private ArrayList<Motor> MotorList=null;
	private String data;
	
	public ProcessThread(MannekeenDeemon handle, MannInstance mannHandle, SocketThread socketHandle, SerialThread serialHandle, ArrayList<Motor> MotList, int id) {
		Handle=handle;
		MannHandle=mannHandle;
		SerialHandle=serialHandle;
		MotorList=MotList;
		SockHandle=socketHandle;
		Id=id;
		Exit=false;
		Running=false;
	}
	
	public void run() {
		Running=true;
		System.out.println("PROCESS STARTED");
		int answered=0, i=0, y=0, count=0;
		boolean stuck=false;
		boolean okei=false;
		String motors="Stuck motors: ";
		// Passes are capped at a million; reaching the cap ends the thread with no answer.
		while(Exit==false) {
			count++;
			okei=true;
			stuck=false;
			for(i=0; i<MotorList.size(); i++) {
				// motor not stuck and not yet within tolerance of its end point, or still moving
				if((Math.abs(MotorList.get(i).EndPoint-MotorList.get(i).Position)>8 && MotorList.get(i).Stuck==false) || MotorList.get(i).Working==true) {
					answered=0;
					okei=false;
					// Takes the first queued response for this motor and removes it; setting y to
					// the size ends the scan. For example, with EndPoint 500, a Position of 490 is
					// 10 away and gets polled, while 495 does not.
					for(y=0; y<SerialHandle.Response.size(); y++) {
						if(MotorList.get(i).Id==SerialHandle.Response.get(y).Id) {
							MotorList.get(i).Position=SerialHandle.Response.get(y).Position;
							MotorList.get(i).Stuck=SerialHandle.Response.get(y).Stuck;
							MotorList.get(i).Working=SerialHandle.Response.get(y).Working;
							SerialHandle.Response.remove(y);
							System.out.println("GOT RESPONSE FROM: "+MotorList.get(i).Id+"@"+MotorList.get(i).Position+" Working:"+MotorList.get(i).Working+" Stuck:"+MotorList.get(i).Stuck);
							answered=1;
							y=SerialHandle.Response.size();
						}
					}
					try {sleep(10);} catch(Exception e) {}
					if(answered==0) SerialHandle.sendStatusRequest(MotorList.get(i).Id);
				}
				// A pass that polled any motor cannot answer, so a motor that has just reported
				// reaching its end needs one more pass before the answer.
				if(MotorList.get(i).Working==true) okei=false;
			}
			for(i=0; i<MotorList.size(); i++) {
				if(MotorList.get(i).Stuck==true) stuck=true;
				// Ids are added only on the answering pass, so each one appears once.
				if(okei==true&&MotorList.get(i).Stuck==true) motors=motors+MotorList.get(i).Id+": ";
			}
			if(okei==true) {
				if(stuck==true) {
					System.out.println("Some motors are stuck");
					SockHandle.Answer("ERROR", Base64.encodeBytes(motors.getBytes()));
				}
				else {
					for(i=0; i<MotorList.size(); i++) {
						System.out.println(MotorList.get(i).Id+"@"+MotorList.get(i).Position+" Working:"+MotorList.get(i).Working+" Stuck:"+MotorList.get(i).Stuck);
					}
					System.out.println("ALL MOTORS OKEI");
					SockHandle.Answer("OK", Base64.encodeBytes("JEI".getBytes()));
				}
				Exit=true;
			}
			if(count>1000000) Exit=true;
		}
		Running=false;
	}
	
	/**
	 * The interrupt cuts short a 10 ms sleep, and the loop stops after its current pass.
	 */
	public void exit() {
		Exit=true;
		this.interrupt();
	}
}
