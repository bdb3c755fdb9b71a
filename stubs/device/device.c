/*
 * Stand-in for the microcontroller: a program that GDB runs on this machine. The peripherals of
 * peripherals/STM32F407.json are mapped at their addresses (the registers of TIM2 and GPIOA change while it runs)
 * and typed by the struct types that file names; a few globals give the Live Expressions view something to watch.
 */
#include <stdint.h>
#include <sys/mman.h>
#include <unistd.h>

typedef struct {
	volatile uint32_t MODER, OTYPER, OSPEEDR, PUPDR, IDR, ODR, BSRR, LCKR, AFR[2];
} GPIO_TypeDef;
typedef struct {
	volatile uint32_t SR, DR, BRR, CR1, CR2, CR3, GTPR;
} USART_TypeDef;
typedef struct {
	volatile uint32_t CR1, CR2, SMCR, DIER, SR, EGR, CCMR1, CCMR2, CCER, CNT, PSC, ARR;
} TIM_TypeDef;

#define PERIPH_BASE 0x40000000UL
#define PERIPH_SIZE 0x30000UL
#define TIM2 ((TIM_TypeDef *) 0x40000000UL)
#define USART1 ((USART_TypeDef *) 0x40011000UL)
#define GPIOA ((GPIO_TypeDef *) 0x40020000UL)
#define GPIOB ((GPIO_TypeDef *) 0x40020400UL)

/* keep the peripheral types in the debug information: the definitions' expressions name them */
GPIO_TypeDef *gpio_type;
USART_TypeDef *usart_type;
TIM_TypeDef *tim_type;

volatile uint32_t counter;
struct sensor {
	int id;
	float temperature;
	char name[8];
} sensor = { 7, 21.5f, "probe" };
struct sensor *sensor_ptr = &sensor;
int samples[150];

int main(void)
{
	if (mmap((void *) PERIPH_BASE, PERIPH_SIZE, PROT_READ | PROT_WRITE, MAP_FIXED | MAP_PRIVATE | MAP_ANONYMOUS, -1, 0)
			== MAP_FAILED)
		return 1;
	for (int i = 0; i < 150; i++)
		samples[i] = i * i;
	GPIOA->MODER = 0xA8000000;
	GPIOB->MODER = 0x00000280;
	USART1->BRR = 0x683;
	TIM2->ARR = 0xFFFFFFFF;
	TIM2->CR1 = 1;
	for (;;) {
		counter++;
		TIM2->CNT = counter;
		GPIOA->ODR = counter & 0xFFFF;
		usleep(10000);
	}
}
